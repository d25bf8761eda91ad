package com.sydelix.g23002012.android;

import android.widget.ListView;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean.ChatListBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I9ScratchTest {
    @Test
    public void q() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        driver.startAndLogin();
        CustomerServiceTestStandin.post("{\"csOffline\":1}");
        ((UnityPlayerActivity) driver.stack.get(0).controller.get()).OnGameMessage("{\"funcname\":\"showCS\"}");
        driver.settle();
        driver.click("Contact us");
        driver.type("content", "Anyone there?");
        driver.click("send");
        driver.click("send_image");
        driver.click("0");
        wait(driver, 3);
        CustomerServiceTestStandin.post("{\"csOffline\":0}");
        list(driver, "before 1");
        driver.click("chat_iv_error");
        wait(driver, 25);
        list(driver, "before 2");
        driver.click("chat_iv_error");
        wait(driver, 12);
        list(driver, "before 3");
        android.view.View err = driver.find("chat_iv_error");
        ListView lv = (ListView) driver.find("chat_listview");
        int pos = lv.getPositionForView(err);
        System.out.println("CLICK pos " + pos + " item " + System.identityHashCode(lv.getItemAtPosition(pos)) + " " + ((ChatListBean) lv.getItemAtPosition(pos)).getContentType());
        err.performClick();
        list(driver, "after click");
        driver.settle();
        wait(driver, 5);
        list(driver, "end");
    }

    static void wait(AppDriver d, int s) {
        long end = System.currentTimeMillis() + s * 1000L;
        while (System.currentTimeMillis() < end) d.settle(end - System.currentTimeMillis());
    }

    static void list(AppDriver d, String what) {
        ListView l = (ListView) d.find("chat_listview");
        StringBuilder b = new StringBuilder("L " + what + ":");
        for (int i = 0; i < l.getCount(); i++) {
            ChatListBean c = (ChatListBean) l.getItemAtPosition(i);
            b.append(" [").append(System.identityHashCode(c)).append(":").append(c.getId()).append(" t").append(c.getContentType()).append(" s").append(c.getStatus()).append(c.isOfflineMessage() ? " off" : "").append(" ").append(String.valueOf(c.getContent()).substring(0, Math.min(8, String.valueOf(c.getContent()).length()))).append("]");
        }
        b.append(" children from ").append(l.getFirstVisiblePosition());
        System.out.println(b);
    }
}

class CustomerServiceTestStandin {
    static void post(String json) throws Exception {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(com.sydelix.lcm.common.BaseApiConst.getDomain() + "/standin/data").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (java.io.OutputStream body = post.getOutputStream()) { body.write(json.getBytes("UTF-8")); }
        System.out.println("standin " + json + " " + post.getResponseCode());
    }
}
