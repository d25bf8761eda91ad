package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sydelix.lcm.customerserviceprovider.views.LcmCustomMainActivity;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.menubar.MenubarWebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floating menubar over the game (a window of its own). Each test is a new app process (see
 * SessionTest).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenubarTest {

    private static final String ICON = "dena_store_menubar_icon_inner";
    private final AppDriver driver = new AppDriver(System.out);
    private UnityPlayerActivity activity;

    /**
     * Login asks for the overlay permission; once granted, showMenubar adds the menubar with the Account and
     * Support buttons, each opening its screen; a drag snaps it to the nearer edge; hideMenubar removes it.
     */
    @Test
    public void defaultButtonsDragAndHide() throws Exception {
        showMenubar();
        assertTrue(driver.click("Account"));
        assertTrue(driver.front() instanceof AccountInfoActivity);
        driver.back();
        assertTrue(driver.click("Support"));
        assertTrue(driver.front() instanceof LcmCustomMainActivity);
        assertFalse(driver.front().getIntent().getStringExtra("domain").isEmpty());
        driver.back();

        driver.click(ICON);
        View bar = driver.find(ICON).getRootView();
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        int width = driver.app.getResources().getDimensionPixelSize(driver.app.getResources().getIdentifier(
                "dena_store_menubar_width", "dimen", driver.app.getPackageName()));
        driver.drag(ICON, screen.widthPixels * 2 / 3, screen.heightPixels / 4);
        assertEquals(screen.widthPixels - width, ((WindowManager.LayoutParams) bar.getLayoutParams()).x);
        driver.drag(ICON, -screen.widthPixels / 2, 0);
        assertEquals(0, ((WindowManager.LayoutParams) bar.getLayoutParams()).x);

        activity.OnGameMessage("{\"funcname\":\"hideMenubar\"}");
        driver.settle();
        assertNull(driver.find(ICON));
    }

    /**
     * The server's list replaces the built-in buttons: a native one starts its action in the app (an action the app
     * lacks: a toast), a web one opens the web dialog on its URL with the bundle id and the store token.
     */
    @Test
    public void serverButtons() throws Exception {
        String news = "https://product-ap-live.platform-tw.example/news?tab=1";
        AppDriver.server("POST", "/standin/data", null, "{\"menubarButtons\":[{\"type\":\"webview\",\"icon_url\":\"\","
                + "\"content\":\"" + news + "\",\"extra\":\"\",\"description\":\"News\",\"priority\":2},{\"type\":\"native\","
                + "\"icon_url\":\"dena_store_menubar_button_account_icon\",\"content\":\"com.dena.lcm.account\",\"extra\":\"\","
                + "\"description\":\"Profile\",\"priority\":1},{\"type\":\"native\",\"icon_url\":\"\",\"content\":"
                + "\"com.example.gift\",\"extra\":\"\",\"description\":\"Gift\",\"priority\":3}]}");
        try {
            showMenubar();
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"menubarButtons\":[]}");
        }
        ViewGroup list = (ViewGroup) driver.find("dena_store_menubar_list_container");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(driver.id("dena_store_menubar_button_text"))).getText().toString());
        }
        assertEquals(Arrays.asList("Profile", "News", "Gift"), names);
        assertTrue(driver.click("Gift"));
        assertEquals("This feature is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.click("Profile"));
        assertTrue(driver.front() instanceof AccountInfoActivity);
        driver.back();

        assertTrue(driver.click("News"));
        assertTrue(MenubarWebViewDialog.isShow());
        WebView web = webView(driver.frontWindow());
        assertEquals(news + "&bundleId=" + driver.app.getPackageName(), shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer " + DenaAuth.mAccessToken, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        AppDriver.server("GET", "/tw/user/info", DenaAuth.mAccessToken, null);
    }

    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** Logs in, the user allows drawing over other apps, the game shows the menubar and the user opens it. */
    private void showMenubar() throws Exception {
        activity = driver.startAndLogin();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, driver.outside.get(driver.outside.size() - 1).getAction());
        assertNull(driver.find(ICON));
        driver.result(true, null);
        activity.OnGameMessage("{\"funcname\":\"showMenubar\"}");
        // The user taps the icon as soon as it shows, before its 5 s (wall-clock) silent timer ends.
        for (int i = 0; i < 100 && driver.find(ICON) == null; i++) {
            driver.settle(100);
        }
        assertTrue(driver.click(ICON));
        // The tap keeps the bar open past that timer, each button's icon and label whole in it.
        Thread.sleep(6000);
        driver.settle();
        ViewGroup list = (ViewGroup) driver.find("dena_store_menubar_list_container");
        assertTrue(driver.find(ICON).isShown());
        for (int i = 0; i < list.getChildCount(); i++) {
            View icon = list.getChildAt(i).findViewById(driver.id("dena_store_menubar_button_icon"));
            TextView label = list.getChildAt(i).findViewById(driver.id("dena_store_menubar_button_text"));
            assertEquals(icon.getLayoutParams().height, icon.getHeight());
            assertTrue(label.getHeight() >= label.getLineHeight());
        }
    }
}
