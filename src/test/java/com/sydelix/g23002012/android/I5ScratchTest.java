package com.sydelix.g23002012.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class I5ScratchTest {
    @Test
    public void a() throws Exception {
        long t = System.currentTimeMillis();
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        System.out.println("I5 a init " + driver.waitForUnity("SDKInitSuccess", 30000) + " " + (System.currentTimeMillis() - t));
    }

    @Test
    public void b() throws Exception {
        long t = System.currentTimeMillis();
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        System.out.println("I5 b init " + driver.waitForUnity("SDKInitSuccess", 30000) + " " + (System.currentTimeMillis() - t));
    }

    @Test
    @Config(instrumentedPackages = "process.c")
    public void c() throws Exception {
        long t = System.currentTimeMillis();
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        System.out.println("I5 c init " + driver.waitForUnity("SDKInitSuccess", 30000) + " " + (System.currentTimeMillis() - t));
    }
}
