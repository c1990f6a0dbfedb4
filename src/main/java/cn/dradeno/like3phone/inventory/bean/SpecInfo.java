/*
 * Serializable spec record with a name, spec, unit and code. The code can be set but is not read
 * back through this class.
 */
package cn.dradeno.like3phone.inventory.bean;

import java.io.Serializable;

public class SpecInfo implements Serializable {
    private String name;
    private String spec;
    private String code;
    private String unit;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
