/*
 * Plain mutable holder of a user action's type, name and context. Every field starts null and is
 * set only through its setter, with no checks or copying.
 */
package com.sydelix.lcm.tracking.core.model;

/**
 * 用户行为的类型、名称和说明
 */
public class Action {

    /**
     * 类型, e.g. login / pay / common
     */
    private String type;

    /**
     * 名称, e.g. loginInit / paySuccess
     */
    private String name;

    /**
     * 说明
     */
    private String context;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getContext() {
        return context;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
