/*
 * Name and code holder whose fields are package-private, so classes in this package can also set
 * them directly.
 */
package cn.dradeno.like3phone.inventory.bean;

public class NameCodePair {
    String name;
    String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
