/*
 * Carries optional runtime metrics as strings (battery, frame rate and memory) in the common part
 * of a Data payload. No advice in TraceAspect sets it, so it is sent as null.
 */
package com.sydelix.lcm.tracking.core.model;

/**
 * 透传到用户行为里面的一些额外字段，一般是常用的且需要获取的字段
 */
public class Common {

    /**
     * 电量
     */
    private String battery;

    /**
     * 帧率
     */
    private String fps;

    /**
     * 内存
     */
    private String memory;

    public String getBattery() {
        return battery;
    }

    public String getFps() {
        return fps;
    }

    public String getMemory() {
        return memory;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }
}
