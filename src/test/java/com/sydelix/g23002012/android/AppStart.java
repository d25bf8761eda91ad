/*
 * Drives the app by hand from a terminal: main runs the one test through JUnitCore so that
 * Robolectric builds the Android environment, and run starts the app through AppDriver and then
 * reads standard input line by line until end of input or "quit". A line starting with "{" goes to
 * the activity's OnGameMessage, and the returned value is printed. Any other line is dispatched on
 * its first word to one AppDriver action. An exception from a line is printed and the loop goes
 * on, so one bad line does not end the session.
 */
package com.sydelix.g23002012.android;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The start: runs the app under Robolectric (the host) and plays the Unity game's part. Each line of
 * standard input is a game message (JSON, handed to OnGameMessage) or one of: click ID, type ID TEXT,
 * drag ID DX DY, clip TEXT, back, result ok|cancel, shot FILE.png, dump, wait SECONDS, call CLASS.METHOD [ARGS], push MESSAGE [EXTRAS],
 * token, home, open, tap [TEXT], alarm, boot, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Prints the stack trace of each failure, then exits with status 0 only if the test passed.
     */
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
        // The test uses the trimmed text, so " quit " also ends the loop; end of input (a null
        // line) ends it as well.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            // The limit of 3 keeps everything after the second word in one piece, so TEXT may hold
            // spaces; for example, "type name Jo Doe" gives type, name and "Jo Doe". For drag, "DX
            // DY" stays together in words[2].
            String[] words = line.split(" ", 3);
            try {
                if (line.startsWith("{")) {
                    System.out.println("returned: " + activity.OnGameMessage(line));
                    driver.settle();
                } else if (words[0].equals("click") && words.length > 1) {
                    // Cutting off "click " rather than taking words[1] keeps an ID with spaces
                    // whole.
                    driver.click(line.substring(6));
                } else if (words[0].equals("type") && words.length > 2) {
                    driver.type(words[1], words[2]);
                } else if (words[0].equals("drag") && words.length > 2) {
                    // A missing or non-numeric DY throws, and the catch below prints the error.
                    String[] by = words[2].split(" ");
                    driver.drag(words[1], Integer.parseInt(by[0]), Integer.parseInt(by[1]));
                } else if (words[0].equals("clip") && words.length > 1) {
                    driver.clip(line.substring(5));
                } else if (words[0].equals("back")) {
                    driver.back();
                } else if (words[0].equals("result") && words.length > 1) {
                    // Any word other than "ok" counts as a cancel, and no result intent is passed.
                    driver.result(words[1].equals("ok"), null);
                } else if (words[0].equals("shot") && words.length > 1) {
                    driver.shot(words[1]);
                } else if (words[0].equals("dump")) {
                    driver.dump();
                } else if (words[0].equals("wait") && words.length > 1) {
                    // For "wait 3", end is now plus 3000 ms, and each round hands settle only the
                    // time left, so the loop stops at end.
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000;
                    while (System.currentTimeMillis() < end) {
                        driver.settle(end - System.currentTimeMillis());
                    }
                } else if (words[0].equals("call") && words.length > 1) {
                    // Cutting off "call " and splitting on spaces turns "call a.B.m 5 x" into
                    // [a.B.m, 5, x].
                    call(driver, line.substring(5).trim().split(" "));
                } else if (words[0].equals("push") && words.length > 1) {
                    String text = line.substring(5).trim();
                    // For "push hi {"k":1}", json marks " {", so the message is "hi" and the
                    // extras start one character later at "{". Without " {", the whole text is the
                    // message and the extras are null.
                    int json = text.indexOf(" {");
                    driver.push(json < 0 ? text : text.substring(0, json), json < 0 ? null : text.substring(json + 1));
                } else if (words[0].equals("token")) {
                    driver.refreshToken();
                } else if (words[0].equals("home")) {
                    driver.home();
                } else if (words[0].equals("open")) {
                    driver.open();
                } else if (words[0].equals("tap")) {
                    // A bare "tap" passes null instead of a text.
                    driver.tap(words.length > 1 ? line.substring(4).trim() : null);
                } else if (words[0].equals("alarm")) {
                    driver.alarm();
                } else if (words[0].equals("boot")) {
                    driver.boot();
                } else if (!line.isEmpty()) {
                    System.out.println("unknown line: " + line);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * The game calls a public static Java method (as Unity's AndroidJavaClass.CallStatic does): Context
     * parameters get the front activity, int and String parameters the next words.
     */
    private static void call(AppDriver driver, String[] words) throws Exception {
        // The split is at the last dot, so "a.b.C.m" loads class a.b.C and looks for m. A word
        // with no dot makes dot -1, substring then throws, and run prints the error.
        int dot = words[0].lastIndexOf('.');
        for (Method method : Class.forName(words[0].substring(0, dot)).getMethods()) {
            if (!method.getName().equals(words[0].substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Word 0 is the method name, so argument words start at 1, and next counts how many
            // have been used.
            int next = 1;
            for (int i = 0; i < types.length; i++) {
                // A Context parameter uses up no word.
                if (Context.class.isAssignableFrom(types[i])) {
                    args[i] = driver.front();
                } else if (next < words.length && types[i] == int.class) {
                    args[i] = Integer.parseInt(words[next++]);
                } else if (next < words.length && types[i] == String.class) {
                    args[i] = words[next++];
                } else {
                    // Any other parameter type, or running out of words, rules this method out,
                    // and the loop goes on to the next method with the same name.
                    args = null;
                    break;
                }
            }
            // Every word must be used as well, so m(int) is skipped when two argument words are
            // given. The first method that fits is invoked and ends the search.
            if (args != null && next == words.length) {
                System.out.println("returned: " + method.invoke(null, args));
                driver.settle();
                return;
            }
        }
        // Reached when no public static method of that name fits the words.
        System.out.println("no public static method " + String.join(" ", words));
    }
}
