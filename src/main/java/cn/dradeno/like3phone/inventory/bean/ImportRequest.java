/*
 * Request holding a version (default 1), a name and a list of codes, packed by
 * ImportRequestTemplate.
 */
package cn.dradeno.like3phone.inventory.bean;

import java.util.List;

public final class ImportRequest {
    int version = 1;
    String name;
    List<String> codes;

    public void setName(String name) {
        this.name = name;
    }
}
