package cn.dradeno.like3phone.inventory.utils;

public class SqlUtils {
    public static String joinToQuotedList(Iterable iterable) {
        StringBuilder result = new StringBuilder(128);
        int i = 0;
        for (Object each : iterable) {
            if (i != 0) {
                result.append(",");
            }
            // a quote inside a value is doubled, as SQL writes it in a string literal
            result.append("'").append(String.valueOf(each).replace("'", "''")).append("'");
            i++;
        }

        return result.toString();
    }
}
