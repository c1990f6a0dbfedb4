/*
 * Builds random alphanumeric strings from SecureRandom, 16 characters long by default, with a
 * digit as the first character.
 */
package cn.dradeno.like3phone.inventory.utils;

import java.security.SecureRandom;

public class RandomUtils {
    public static String randomString() {
        return randomString(16);
    }

    public static String randomString(int length) {
        byte[] temp = new byte[1];
        SecureRandom random = new SecureRandom();

        byte[] rnds = new byte[length];
        String intSeq = "0123456789";
        String allSeq = intSeq + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int allSeqlen = allSeq.length();

        int cnt = 0;
        while (cnt < length) {
            random.nextBytes(temp);
            // Negative bytes are skipped, which leaves 0 to 127. Byte 75 gives the digit 5 in the
            // first slot (75 % 10) and the letter d elsewhere (75 % 62 = 13).
            if ((temp[0] < 0))
                continue;
            if ((cnt == 0)) {
                int rndSignIdx = temp[0] % 10;
                rnds[cnt] = (byte) intSeq.charAt(rndSignIdx);
                cnt++;
                continue;
            }
            int rndIndex = temp[0] % allSeqlen;
            rnds[cnt] = (byte) allSeq.charAt(rndIndex);
            cnt++;
        }
        return new String(rnds);
    }
}
