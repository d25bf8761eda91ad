/*
 * Top-level payload that TraceApi serializes whole, with four sections that each stay null until
 * set. TraceAspect fills only baseInfo and action, so common and crash go out as JSON null because
 * of WriteMapNullValue.
 */
package com.sydelix.lcm.tracking.core.model;

/**
 * 用户行为
 */
public class Data {

    //公共字段
    private Common common;

    //用户行为
    private Action action;

    //用户错误信息和错误日志
    private Crash crash;

    //设备信息
    private BaseInfo baseInfo;

    public Action getAction() {
        return action;
    }

    public BaseInfo getBaseInfo() {
        return baseInfo;
    }

    public Common getCommon() {
        return common;
    }

    public Crash getCrash() {
        return crash;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setBaseInfo(BaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public void setCommon(Common common) {
        this.common = common;
    }

    public void setCrash(Crash crash) {
        this.crash = crash;
    }
}
