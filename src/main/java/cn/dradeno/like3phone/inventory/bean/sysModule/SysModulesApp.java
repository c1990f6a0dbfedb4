/*
 * One module entry in SysModulesData's "app" list, filled by Gson; the type arrives as text and
 * getIntType converts it.
 */
package cn.dradeno.like3phone.inventory.bean.sysModule;

import com.google.gson.annotations.SerializedName;

public class SysModulesApp {

    @SerializedName("module_id")
    private String moduleId;

    private String name;

    private String pkg;

    private String sha1;

    private String type;

    private String version;

    public String getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public String getPkg() {
        return pkg;
    }

    public String getSha1() {
        return sha1;
    }

    public String getType() {
        return type;
    }

    /**
     * Yields -1 when parsing fails: "3" gives 3, while "a", " 3" or null give -1, the same as a
     * literal "-1".
     */
    public int getIntType() {
        int ret = -1;
        try {
            ret = Integer.parseInt(type);
        } catch (NumberFormatException ignored) {
        }
        return ret;
    }

    public String getVersion() {
        return version;
    }
}
