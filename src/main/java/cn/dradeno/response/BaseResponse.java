/*
 * Holds the common fields of a server reply and exposes them through getters only. A stat of 0
 * marks success.
 */
package cn.dradeno.response;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class BaseResponse {
    protected int stat;
    protected String desc;
    protected String mesg;
    protected String cost;
    protected String session;
    protected Map<String, String> debug;

    public int getStat() {
        return stat;
    }

    public String getDesc() {
        return desc;
    }

    public String getMesg() {
        return mesg;
    }

    public String getCost() {
        return cost;
    }

    public String getSession() {
        return session;
    }

    public Map<String, String> getDebug() {
        return debug;
    }

    /**
     * A null reply counts as failure, and so does any stat other than 0.
     */
    public static boolean isSuccess(BaseResponse baseResponse) {
        return baseResponse != null && (baseResponse.stat == 0);
    }

    /**
     * Checks for one specific stat code; a null reply never matches.
     */
    public static boolean statEquals(BaseResponse baseResponse, int state) {
        return baseResponse != null && baseResponse.stat == state;
    }
}
