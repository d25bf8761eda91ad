// Stand-in for the Adjust SDK's LogLevel enum (only the levels the app uses).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    INFO
}
