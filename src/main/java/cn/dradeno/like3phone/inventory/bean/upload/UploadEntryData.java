/*
 * Payload of an UploadEntry result: the link and token read from JSON keys "link" and "token".
 */
package cn.dradeno.like3phone.inventory.bean.upload;

import com.google.gson.annotations.SerializedName;

public class UploadEntryData {

    @SerializedName("link")
    private String link;

    @SerializedName("token")
    private String token;

    public String getLink() {
        return link;
    }

    public String getToken() {
        return token;
    }
}
