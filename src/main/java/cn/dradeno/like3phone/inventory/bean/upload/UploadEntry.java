package cn.dradeno.like3phone.inventory.bean.upload;

import cn.dradeno.response.Result;

/**
 * 上传入口.
 */
public class UploadEntry extends Result<UploadEntryData> {
}
