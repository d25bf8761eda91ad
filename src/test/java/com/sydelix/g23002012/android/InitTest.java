package com.sydelix.g23002012.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A.1: the app starts, the permissions are granted, init reaches the server, Unity gets SDKInitSuccess. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void startInitsTheSdk() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
    }
}
