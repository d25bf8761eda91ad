package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.model.GlideUrl;
import com.dena.lcm.photopicker.activity.PhotoPickerActivity;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean.ChatListBean;
import com.sydelix.lcm.customerserviceprovider.ui.ImageScaleDialog;
import com.sydelix.lcm.customerserviceprovider.ui.ThumbImageView;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.customerserviceprovider.views.LcmCustomMainActivity;
import com.sydelix.lcm.customerserviceprovider.views.LcmWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Customer service (showCS), the FAQ tab and the chat tab. Each test is a new app process (a class
 * loader of its own, through a distinct instrumented package).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest {

    final AppDriver driver = new AppDriver(System.out);

    /**
     * FAQ: a tag per type, a tag's answers, a link opened in the web page with the bearer. Chat: a text sent and
     * shown whole, the agent's answer on the poll, a photo picked from the gallery, shrunk, sent, shown from the
     * server and zoomed; opened again, the history shows them.
     */
    @Test
    public void faqAndChat() throws Exception {
        driver.startAndLogin();
        openChat();
        driver.click("Payment");
        assertNotNull(driver.find("Q: I paid but got no coins."));
        assertNull(driver.find("Q: I forgot my password."));
        assertTrue(driver.click("Payment help"));
        assertTrue(driver.front() instanceof LcmWebViewActivity);
        ShadowWebView page = shadowOf((WebView) driver.find("custom_web_view"));
        assertEquals(BaseApiConst.getDomain() + "/help/payment", page.getLastLoadedUrl());
        assertTrue(page.getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
        assertNotNull(driver.find("Payment help"));
        driver.back();

        driver.click("Contact us");
        final String text = "My coins are missing " + System.nanoTime();
        driver.type("content", text);
        driver.click("send");
        View sent = waitForRow(b -> text.equals(b.getContent()) && b.getStatus() == 0 && b.getId() > 0)
                .findViewById(driver.id("chat_tv_content"));
        assertTrue(sent.getLeft() >= ((View) sent.getParent()).getPaddingLeft());
        assertNotNull(waitForRow(b -> b.getContent() != null && b.getChatType() == 1 && b.getContent().contains(text)));

        driver.click("send_image");
        assertTrue(driver.front() instanceof PhotoPickerActivity);
        driver.click("0");
        assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 0 && !b.isOfflineMessage())));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row(b -> b.getImagePath() != null).getImagePath(), bounds);
        assertEquals(612, bounds.outWidth);
        assertEquals(816, bounds.outHeight);
        rowView(b -> b.getImagePath() != null).findViewById(driver.id("chat_iv_image")).performClick();
        assertTrue(waitFor(() -> driver.frontDialog() instanceof ImageScaleDialog));
        driver.back();
        driver.back();

        openChat();
        assertTrue(waitFor(() -> row(b -> text.equals(b.getContent())) != null));
        assertNotNull(row(b -> b.getContentType() == 1 && b.getChatType() == 0));
        driver.back();
    }

    /**
     * An empty message is not sent. While customer service is down, a text and a photo fail and show the
     * resend icon; a photo resent and failing again still shows the picture from the phone; once it is up,
     * both resends go through. A picture that can't be downloaded shows the loading image, then the error image.
     */
    @Test
    public void failedMessagesAreResent() throws Exception {
        driver.startAndLogin();
        openChat();
        driver.click("Contact us");
        driver.type("content", " \n ");
        driver.click("send");
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());

        final String text = "Are you there " + System.nanoTime();
        standin("{\"csOffline\":1}");
        try {
            driver.type("content", text);
            driver.click("send");
            assertTrue(waitFor(() -> resendIcon(b -> text.equals(b.getContent()) && b.getStatus() == 2) == View.VISIBLE));
            driver.click("send_image");
            driver.click("0");
            View photo = waitForRow(b -> b.getImagePath() != null && b.getStatus() == 2);
            photo.findViewById(driver.id("chat_iv_error")).performClick();
            assertEquals(1, row(b -> b.getImagePath() != null).getStatus());
            assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 2)));
        } finally {
            standin("{\"csOffline\":0}");
        }
        waitForRow(b -> text.equals(b.getContent())).findViewById(driver.id("chat_iv_error")).performClick();
        assertTrue(waitFor(() -> resendIcon(b -> text.equals(b.getContent()) && b.getStatus() == 0 && b.getId() > 0) == View.GONE));
        waitForRow(b -> b.getImagePath() != null).findViewById(driver.id("chat_iv_error")).performClick();
        assertTrue(waitFor(() -> shown(b -> b.getImagePath() != null && b.getStatus() == 0 && !b.isOfflineMessage())));
        ThumbImageView missing = new ThumbImageView(driver.front());
        missing.loadAsHttp(new GlideUrl(LcmChatFragment.picUrlPrefix + "none"));
        Drawable loading = missing.getDrawable();
        assertNotNull(loading);
        assertTrue(waitFor(() -> missing.getDrawable() != null && missing.getDrawable() != loading));
        driver.back();
    }

    /** The game opens customer service; the FAQ tags come. */
    private void openChat() throws Exception {
        ((UnityPlayerActivity) driver.stack.get(0).controller.get()).OnGameMessage("{\"funcname\":\"showCS\"}");
        assertTrue(waitFor(() -> driver.front() instanceof LcmCustomMainActivity
                && driver.find("Payment") != null && driver.find("Account") != null));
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

    /** Whether the last row shown of a matching message shows its picture (not the loading image: a tap zooms it). */
    private boolean shown(Predicate<ChatListBean> which) {
        View row = rowView(which);
        ImageView image = row == null ? null : (ImageView) row.findViewById(driver.id("chat_iv_image"));
        return image != null && image.getDrawable() != null && image.hasOnClickListeners();
    }

    /** The visibility of the resend icon on the last row shown of a matching message (-1: no such row). */
    private int resendIcon(Predicate<ChatListBean> which) {
        View row = rowView(which);
        return row == null ? -1 : row.findViewById(driver.id("chat_iv_error")).getVisibility();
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
        assertTrue(waitFor(() -> (found[0] = rowView(which)) != null));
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
        AppDriver.server("POST", "/standin/data", null, json);
    }
}
