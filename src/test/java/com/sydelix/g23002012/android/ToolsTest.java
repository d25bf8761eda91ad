/*
 * Drives the app through AppDriver to check the tools screen that opens when "lcmsdktools" is
 * copied. The logged-in test checks three things: the current user id is the only marked row, "New
 * user id" adds a row and becomes current, and clicking an older id makes it current again. The
 * logged-out test saves environment choices into the stored app info and expects "New user id" to
 * raise two toasts. Both helpers look the user list up afresh on each call, so every check reads
 * the screen as it is at that moment.
 */
package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.tools.LCMTools;
import com.sydelix.lcm.sdk.user.IdBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Copying "lcmsdktools" opens the tools screen: environment switch, user id list, switch and reset. */
@RunWith(AppTestRunner.class)
public class ToolsTest {

    private final AppDriver driver = new AppDriver(System.out);

    @Test
    public void userIdsAreListedResetAndSwitched() throws Exception {
        driver.startAndLogin();
        long first = LCMSDK.getCurrentUser().getUserId();
        driver.clip("lcmsdktools");
        assertTrue(driver.front() instanceof LCMTools);
        // Exactly one row carries the marker right after opening, and it is the logged-in user.
        assertEquals(1, marked().size());
        assertEquals(first, marked().get(0).getLid());
        // The row count is taken before the click so the new id can be checked as exactly one more
        // row.
        int ids = list().getCount();

        driver.click("New user id");
        long second = LCMSDK.getCurrentUser().getUserId();
        assertNotEquals(first, second);
        assertEquals(ids + 1, list().getCount());
        assertEquals(second, marked().get(0).getLid());

        // Clicking the first id's label must make it current again and move the marker back to its
        // row.
        driver.click(String.valueOf(first));
        assertEquals(first, LCMSDK.getCurrentUser().getUserId());
        assertEquals(first, marked().get(0).getLid());
    }

    /** Before login the list and a new user id fail with the server's message; the environment is saved anyway. */
    @Test
    public void environmentIsSavedForTheNextStartAndUserCallsFailLoggedOut() throws Exception {
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        driver.clip("lcmsdktools");
        assertTrue(driver.front() instanceof LCMTools);
        // Toasts may already have been shown during start, so the later check counts from this
        // baseline.
        int toasts = ShadowToast.shownToastCount();
        assertEquals(0, list().getCount());
        // With nothing saved yet, "live" is the checked environment.
        assertTrue(((RadioButton) driver.find("live")).isChecked());

        driver.click("stage");
        driver.click("lcm_tools_sandbox");
        driver.type("lcm_tools_app_version", "2.1.0");
        driver.click("Save");
        // The choices are read back from the stored app info rather than the running SDK, since
        // they are meant for the next start.
        Map<String, String> next = Utils.loadAppInfo(driver.app);
        assertEquals("stage", next.get("env"));
        assertEquals("true", next.get("sandbox"));

        driver.click("New user id");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    private ListView list() {
        return (ListView) driver.find("lcm_tools_user_list");
    }

    /** The listed ids whose row shows the marker of the current one. */
    private List<IdBean> marked() {
        List<IdBean> marked = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) { // every row, as the list would show it scrolled to it
            // A null convertView makes the adapter build a fresh row for each position, so
            // off-screen rows are checked too; the marker's id is resolved by name in the app
            // package at run time.
            View marker = list.getAdapter().getView(i, null, list).findViewById(driver.app.getResources()
                    .getIdentifier("item_lcm_tool_listview_iv", "id", driver.app.getPackageName()));
            if (marker.getVisibility() == View.VISIBLE) {
                marked.add((IdBean) list.getItemAtPosition(i));
            }
        }
        return marked;
    }
}
