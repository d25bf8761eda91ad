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
        try {
            Object[] queues = ReflectionHelpers.getField(android.view.Choreographer.getInstance(), "mCallbackQueues");
            for (int i = 0; i < queues.length; i++) {
                Object r = ReflectionHelpers.getField(queues[i], "mHead");
                while (r != null) {
                    Object a = ReflectionHelpers.getField(r, "action");
                    b.append(" C").append(i).append("=").append(a == null ? "null" : a.getClass().getName());
                    if (a instanceof Runnable) {
                        for (java.lang.reflect.Field f : a.getClass().getDeclaredFields()) {
                            if (f.getName().startsWith("this$")) { f.setAccessible(true); try { b.append("<").append(f.get(a)).append(">"); } catch (Exception e) {} }
                        }
                    }
                    r = ReflectionHelpers.getField(r, "next");
                }
            }
        } catch (Throwable t) { b.append(" ERR " + t); }
        System.out.println(b);
        }
    }
}
