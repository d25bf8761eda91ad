/*
 * Carries crash log text and crash time, both as strings, in the crash part of a Data payload.
 * TraceAspect's events leave it null.
 */
package com.sydelix.lcm.tracking.core.model;

/**
 * 用户的错误行为，目前主要检测Crash
 */
public class Crash {

    /**
     * 崩溃日志
     */
    private String crashLog;

    /**
     * 崩溃时刻
     */
    private String crashTime;

    public String getCrashLog() {
        return crashLog;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashLog(String crashLog) {
        this.crashLog = crashLog;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }
}
