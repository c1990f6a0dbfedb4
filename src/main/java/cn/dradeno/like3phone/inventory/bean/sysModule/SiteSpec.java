/*
 * Describes one plugin release as carried in a SysPluginRet result: identity, license text,
 * release and enforce times, a support flag, a content SHA-1 and URL prefixes. Gson fills the
 * fields from JSON, with @SerializedName mapping snake_case keys to the camelCase fields. The
 * getters and setters read or replace each field with no checks. Because every field carries
 * @Expose, a Gson built to skip unexposed fields still reads and writes all of them.
 */
package cn.dradeno.like3phone.inventory.bean.sysModule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 插件信息.
 *
 */
public class SiteSpec {

    /**
     * Starts as an empty string, and Gson runs the implicit no-arg constructor first, so an absent
     * key leaves it empty rather than null.
     */
    @Expose
    private String id = "";

    @Expose
    private String version = "";

    @Expose
    @SerializedName(value = "license_id")
    private String licenseID;

    @Expose
    @SerializedName(value = "license_name")
    private String licenseName;

    @Expose
    @SerializedName(value = "license_description")
    private String licenseDescription;

    @Expose
    @SerializedName(value = "release_id")
    private String releaseID;

    /**
     * Held as double, so both times accept fractional or very large JSON numbers.
     */
    @Expose
    @SerializedName(value = "release_time")
    private double releaseTime;

    @Expose
    @SerializedName(value = "enforce_time")
    private double enforceTime;

    @Expose
    private int supported;

    @Expose
    private String sha1ForContent = "";

    /**
     * Null when the key is absent; the getter hands back this same list, not a copy.
     */
    @Expose
    @SerializedName(value = "url_prefix")
    private List<String> urlPrefix;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public void setLicenseID(String licenseID) {
        this.licenseID = licenseID;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseDescription() {
        return licenseDescription;
    }

    public void setLicenseDescription(String licenseDescription) {
        this.licenseDescription = licenseDescription;
    }

    public String getReleaseID() {
        return releaseID;
    }

    public void setReleaseID(String releaseID) {
        this.releaseID = releaseID;
    }

    public double getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(double releaseTime) {
        this.releaseTime = releaseTime;
    }

    public double getEnforceTime() {
        return enforceTime;
    }

    public void setEnforceTime(double enforceTime) {
        this.enforceTime = enforceTime;
    }

    public int getSupported() {
        return supported;
    }

    public void setSupported(int supported) {
        this.supported = supported;
    }

    public String getSha1ForContent() {
        return sha1ForContent;
    }

    public void setSha1ForContent(String sha1ForContent) {
        this.sha1ForContent = sha1ForContent;
    }

    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(List<String> urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
