package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dena.lcm.photopicker.activity.PhotoPickerActivity;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean.ChatListBean;
import com.sydelix.lcm.customerserviceprovider.ui.ImageScaleDialog;
import com.sydelix.lcm.customerserviceprovider.views.LcmCustomMainActivity;
import com.sydelix.lcm.customerserviceprovider.views.LcmWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Job E.17: customer service (showCS), the FAQ tab and the chat tab. Each test is a new app process (a class
 * loader of its own, through a distinct instrumented package).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest {

    final AppDriver driver = new AppDriver(System.out);

    /**
     * FAQ: a tag per type, a tag's answers, a link opened in the web page with the bearer. Chat: a text sent,
     * the agent's answer on the poll, a photo picked from the gallery, shrunk, sent, shown from the server and
     * zoomed; opened again, the history shows them.
     */
    @Test
    @Config(instrumentedPackages = "process.CustomerServiceTest.faqAndChat")
    public void faqAndChat() throws Exception {
        driver.startAndLogin();
        System.out.println("T " + System.currentTimeMillis() + " line 55");
        openChat();
        System.out.println("T " + System.currentTimeMillis() + " line 56");
        driver.click("Payment");
        System.out.println("T " + System.currentTimeMillis() + " line 57");
        assertNotNull(driver.find("Q: I paid but got no coins."));
        System.out.println("T " + System.currentTimeMillis() + " line 58");
        assertNull(driver.find("Q: I forgot my password."));
        System.out.println("T " + System.currentTimeMillis() + " line 59");
        assertTrue(driver.click("Payment help"));
        System.out.println("T " + System.currentTimeMillis() + " line 60");
        assertTrue(driver.front() instanceof LcmWebViewActivity);
        System.out.println("T " + System.currentTimeMillis() + " line 61");
        ShadowWebView page = shadowOf((WebView) driver.find("custom_web_view"));
        System.out.println("T " + System.currentTimeMillis() + " line 62");
        assertEquals(BaseApiConst.getDomain() + "/help/payment", page.getLastLoadedUrl());
        System.out.println("T " + System.currentTimeMillis() + " line 63");
        assertTrue(page.getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
        System.out.println("T " + System.currentTimeMillis() + " line 64");
        assertNotNull(driver.find("Payment help"));
        System.out.println("T " + System.currentTimeMillis() + " line 65");
        driver.back();
        System.out.println("T " + System.currentTimeMillis() + " line 66");

        driver.click("Contact us");
        System.out.println("T " + System.currentTimeMillis() + " line 68");
        final String text = "My coins are missing " + System.nanoTime();
        System.out.println("T " + System.currentTimeMillis() + " line 69");
        driver.type("content", text);
        System.out.println("T " + System.currentTimeMillis() + " line 70");
        driver.click("send");
        System.out.println("T " + System.currentTimeMillis() + " line 71");
        assertNotNull(waitForRow(b -> text.equals(b.getContent()) && b.getStatus() == 0 && b.getId() > 0));
        System.out.println("T " + System.currentTimeMillis() + " line 72");
        assertNotNull(waitForRow(b -> b.getContent() != null && b.getChatType() == 1 && b.getContent().contains(text)));
        System.out.println("T " + System.currentTimeMillis() + " line 73");

        driver.click("send_image");
        System.out.println("T " + System.currentTimeMillis() + " line 75");
        assertTrue(driver.front() instanceof PhotoPickerActivity);
        System.out.println("T " + System.currentTimeMillis() + " line 76");
        driver.click("0");
        System.out.println("T " + System.currentTimeMillis() + " line 77");
        assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 0 && !b.isOfflineMessage())));
        System.out.println("T " + System.currentTimeMillis() + " line 78");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        System.out.println("T " + System.currentTimeMillis() + " line 79");
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row(b -> b.getImagePath() != null).getImagePath(), bounds);
        System.out.println("T " + System.currentTimeMillis() + " line 81");
        assertEquals(612, bounds.outWidth);
        System.out.println("T " + System.currentTimeMillis() + " line 82");
        assertEquals(816, bounds.outHeight);
        System.out.println("T " + System.currentTimeMillis() + " line 83");
        rowView(b -> b.getImagePath() != null).findViewById(id("chat_iv_image")).performClick();
        driver.settle();
        System.out.println("T " + System.currentTimeMillis() + " line 85");
        assertTrue(driver.frontDialog() instanceof ImageScaleDialog);
        System.out.println("T " + System.currentTimeMillis() + " line 86");
        driver.back();
        System.out.println("T " + System.currentTimeMillis() + " line 87");
        driver.back();
        System.out.println("T " + System.currentTimeMillis() + " line 88");

        openChat();
        System.out.println("T " + System.currentTimeMillis() + " line 90");
        assertTrue(waitFor(() -> row(b -> text.equals(b.getContent())) != null));
        System.out.println("T " + System.currentTimeMillis() + " line 91");
        assertNotNull(row(b -> b.getContentType() == 1 && b.getChatType() == 0));
        System.out.println("T " + System.currentTimeMillis() + " line 92");
        driver.back();
        System.out.println("T " + System.currentTimeMillis() + " line 93");
    }

    /**
     * An empty message is not sent. While customer service is down, a text and a photo fail and show the
     * resend icon; a photo resent and failing again still shows the picture from the phone; once it is up,
     * both resends go through.
     */
    @Test
    @Config(instrumentedPackages = "process.CustomerServiceTest.failedMessagesAreResent")
    public void failedMessagesAreResent() throws Exception {
        driver.startAndLogin();
        System.out.println("T " + System.currentTimeMillis() + " line 104");
        openChat();
        System.out.println("T " + System.currentTimeMillis() + " line 105");
        driver.click("Contact us");
        System.out.println("T " + System.currentTimeMillis() + " line 106");
        driver.type("content", " \n ");
        System.out.println("T " + System.currentTimeMillis() + " line 107");
        driver.click("send");
        System.out.println("T " + System.currentTimeMillis() + " line 108");
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        System.out.println("T " + System.currentTimeMillis() + " line 109");

        final String text = "Are you there " + System.nanoTime();
        System.out.println("T " + System.currentTimeMillis() + " line 111");
        standin("{\"csOffline\":1}");
        System.out.println("T " + System.currentTimeMillis() + " line 112");
        try {
            driver.type("content", text);
            driver.click("send");
            View failed = waitForRow(b -> text.equals(b.getContent()) && b.getStatus() == 2);
            assertEquals(View.VISIBLE, failed.findViewById(id("chat_iv_error")).getVisibility());
            driver.click("send_image");
            driver.click("0");
            View photo = waitForRow(b -> b.getImagePath() != null && b.getStatus() == 2);
            photo.findViewById(id("chat_iv_error")).performClick();
            assertEquals(1, row(b -> b.getImagePath() != null).getStatus());
            assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 2)));
        } finally {
            standin("{\"csOffline\":0}");
        }
        waitForRow(b -> text.equals(b.getContent())).findViewById(id("chat_iv_error")).performClick();
        View sent = waitForRow(b -> text.equals(b.getContent()) && b.getStatus() == 0 && b.getId() > 0);
        System.out.println("T " + System.currentTimeMillis() + " line 128");
        assertEquals(View.GONE, sent.findViewById(id("chat_iv_error")).getVisibility());
        System.out.println("T " + System.currentTimeMillis() + " line 129");
        waitForRow(b -> b.getImagePath() != null).findViewById(id("chat_iv_error")).performClick();
        assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 0 && !b.isOfflineMessage())));
        System.out.println("T " + System.currentTimeMillis() + " line 131");
        driver.back();
        System.out.println("T " + System.currentTimeMillis() + " line 132");
    }

    /** The game opens customer service; the FAQ tags come. */
    private void openChat() throws Exception {
        ((UnityPlayerActivity) driver.stack.get(0).controller.get()).OnGameMessage("{\"funcname\":\"showCS\"}");
        driver.settle();
        System.out.println("T " + System.currentTimeMillis() + " line 138");
        assertTrue(driver.front() instanceof LcmCustomMainActivity);
        System.out.println("T " + System.currentTimeMillis() + " line 139");
        assertTrue(waitFor(() -> driver.find("Payment") != null && driver.find("Account") != null));
        System.out.println("T " + System.currentTimeMillis() + " line 140");
    }

    private int id(String name) {
        return driver.app.getResources().getIdentifier(name, "id", driver.app.getPackageName());
    }

    /** The last message of the chat list that matches. */
    private ChatListBean row(Predicate<ChatListBean> which) {
        ListView list = (ListView) driver.find("chat_listview");
        for (int i = list.getCount() - 1; i >= 0; i--) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ChatListBean && which.test((ChatListBean) item)) {
                return (ChatListBean) item;
            }
        }
        return null;
    }

    /** Whether the last row shown of a matching message shows its picture. */
    private boolean shown(Predicate<ChatListBean> which) {
        View row = rowView(which);
        System.out.println("T " + System.currentTimeMillis() + " line 161");
        return row != null && ((ImageView) row.findViewById(id("chat_iv_image"))).getDrawable() != null;
    }

    /** The last row shown of a matching message. */
    private View rowView(Predicate<ChatListBean> which) {
        ListView list = (ListView) driver.find("chat_listview");
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof ChatListBean && which.test((ChatListBean) item)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View waitForRow(Predicate<ChatListBean> which) {
        final View[] found = new View[1];
        System.out.println("T " + System.currentTimeMillis() + " line 178");
        assertTrue(waitFor(() -> (found[0] = rowView(which)) != null));
        System.out.println("T " + System.currentTimeMillis() + " line 179");
        return found[0];
    }

    /** Runs the app until done holds, up to 25 s (longer than the chat's 10 s poll). */
    private boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 25000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            driver.settle(300);
        }
        return true;
    }

    /** Replaces top-level keys of the stand-in server's data. */
    private static void standin(String json) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(BaseApiConst.getDomain() + "/standin/data").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = post.getOutputStream()) {
            body.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        System.out.println("T " + System.currentTimeMillis() + " line 203");
    }
}
