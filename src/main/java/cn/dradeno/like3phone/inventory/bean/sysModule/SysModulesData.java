/*
 * Payload of a SysModules result: the module list plus release metadata, read by Gson with
 * snake_case keys mapped through @SerializedName. There are no setters, so its state comes from
 * deserialization.
 */
package cn.dradeno.like3phone.inventory.bean.sysModule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SysModulesData {

    /**
     * The JSON key is the singular "app"; if it is absent, the list stays null.
     */
    @SerializedName("app")
    private List<SysModulesApp> apps;

    private SysModulesCurrent current;

    @SerializedName("enforce_time")
    private long enforceTime;

    @SerializedName("release_id")
    private String releaseId;

    /**
     * Held as int, so a JSON value with a fraction or above 2147483647 fails to parse, unlike
     * enforceTime's long.
     */
    @SerializedName("release_time")
    private int releaseTime;

    private int supported;

    @SerializedName("url_prefix")
    private List<String> urlPrefix;

    private String version;

    public List<SysModulesApp> getApps() {
        return apps;
    }

    public SysModulesCurrent getCurrent() {
        return current;
    }

    public long getEnforceTime() {
        return enforceTime;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public int getReleaseTime() {
        return releaseTime;
    }

    public int getSupported() {
        return supported;
    }

    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public String getVersion() {
        return version;
    }
}
