/*
 * Contract for host selection: call init before reading getDomain.
 */
package com.sydelix.lcm.store.dena.menubar.regin;

public interface IHostConfig {
    void init(String env, boolean isSandbox);
    String getDomain();
}
