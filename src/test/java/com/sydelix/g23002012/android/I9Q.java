package com.sydelix.g23002012.android;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import org.robolectric.util.ReflectionHelpers;

class I9Q {
    static void dumpq(String what) {
        MessageQueue q = Looper.getMainLooper().getQueue();
        synchronized (q) {
        Message m = ReflectionHelpers.getField(q, "mMessages");
        StringBuilder b = new StringBuilder("Q " + what + ":");
        int n = 0;
        while (m != null && n++ < 15) {
            b.append(" [").append(m.getWhen() - android.os.SystemClock.uptimeMillis()).append(" ")
                    .append(m.getCallback() != null ? m.getCallback().getClass().getName() : String.valueOf(m.getTarget()) + "/" + m.what).append("]");
            m = ReflectionHelpers.getField(m, "next");
        }
        System.out.println(b);
        }
    }
}
