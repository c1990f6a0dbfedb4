package cn.dradeno.like3phone.inventory.bean.sysModule;

import cn.dradeno.response.Result;

/**
 * 系统模块信息返回结果.
 *
 */
public class SysModules extends Result<SysModulesData> {

}
