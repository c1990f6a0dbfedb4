/*
 * Serializable holder of upgrade details: version, a supported flag, a SHA-1 and URL prefixes.
 * Each field starts non-null (empty string, 0 or an empty ArrayList), though the setters accept
 * null.
 */
package cn.dradeno.like3phone.inventory.bean.sysModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 更新信息.
 *
 */
public class UpgradeInfo implements Serializable {

    private String version = "";

    /**
     * 是否可用.
     */
    private int supported = 0;

    private String sha1 = "";

    /**
     * Java serialization of this object also needs the stored list to be serializable; the default
     * ArrayList is.
     */
    private List<String> urlPrefix = new ArrayList<>();

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public int getSupported() {
        return supported;
    }

    public void setSupported(int supported) {
        this.supported = supported;
    }

    /**
     * Returns the live list, so a caller's changes alter this object.
     */
    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(List<String> urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
