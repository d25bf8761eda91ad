package com.sydelix.g23002012.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the app under Robolectric (the host) and plays the Unity game's part. Each line of
 * standard input is a game message (JSON, handed to OnGameMessage) or one of: click ID, type ID TEXT,
 * back, result ok|cancel, shot FILE.png, dump, wait SECONDS, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        UnityPlayerActivity activity = driver.start();
        System.out.println("started; type a game message or a command");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            String[] words = line.split(" ", 3);
            try {
                if (line.startsWith("{")) {
                    System.out.println("returned: " + activity.OnGameMessage(line));
                    driver.settle();
                } else if (words[0].equals("click") && words.length > 1) {
                    driver.click(line.substring(6));
                } else if (words[0].equals("type") && words.length > 2) {
                    driver.type(words[1], words[2]);
                } else if (words[0].equals("back")) {
                    driver.back();
                } else if (words[0].equals("result") && words.length > 1) {
                    driver.result(words[1].equals("ok"), null);
                } else if (words[0].equals("shot") && words.length > 1) {
                    driver.shot(words[1]);
                } else if (words[0].equals("dump")) {
                    driver.dump();
                } else if (words[0].equals("wait") && words.length > 1) {
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000;
                    while (System.currentTimeMillis() < end) {
                        driver.settle(end - System.currentTimeMillis());
                    }
                } else if (!line.isEmpty()) {
                    System.out.println("unknown line: " + line);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
