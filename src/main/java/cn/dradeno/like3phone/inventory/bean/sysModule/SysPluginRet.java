package cn.dradeno.like3phone.inventory.bean.sysModule;

import cn.dradeno.response.Result;

/**
 * 插件信息返回结果.
 *
 */
public class SysPluginRet extends Result<SiteSpec> {

}
