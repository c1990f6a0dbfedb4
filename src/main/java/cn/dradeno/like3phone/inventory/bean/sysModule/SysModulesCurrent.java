/*
 * Current-status part of SysModulesData; supported stays 1 unless JSON sets it.
 */
package cn.dradeno.like3phone.inventory.bean.sysModule;

public class SysModulesCurrent {

    private int supported = 1;

    public int getSupported() {
        return supported;
    }
}
