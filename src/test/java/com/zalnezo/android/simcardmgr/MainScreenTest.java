/*
 * Checks MainActivity's main screen against the registered SIM provider: how the card is listed,
 * the runtime permission requests and their answers, selection mode with its toolbar title and
 * select-all icon, the search filter, the per-row call and message buttons, and the floating menu.
 * Permission requests are inspected through the activity's shadow. Work that finishes later is
 * awaited by running the main looper through waitFor, settle or idle.
 */
package com.zalnezo.android.simcardmgr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionMenu;
import com.zalnezo.android.simcardmgr.activity.MainActivity;
import com.zalnezo.android.simcardmgr.custom.ScrollFAMBehaviour;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends SimTestBase {

    @Test
    public void startListsTheSimByNameWithATrailingRow() {
        // Plain string order would put Bob before alice; the expected list sorts names regardless
        // of case.
        putOnSim("carol", "3", "Bob", "2", "alice", "1");
        MainActivity activity = startMain();

        assertEquals(Arrays.asList("alice:1", "Bob:2", "carol:3"), listed(activity));
        // Three contacts plus one trailing row make 4 items, while listed counts only the
        // contacts.
        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_empty).getVisibility());
        Rect bar = new Rect(), shown = new Rect();
        activity.findViewById(R.id.toolbar).getGlobalVisibleRect(bar);
        // The list's visible top must not be above the toolbar's bottom, so no row sits under the
        // bar.
        assertTrue(list(activity).getGlobalVisibleRect(shown) && shown.top >= bar.bottom);
        assertTrue(list(activity).getChildAt(0).getHeight() > 0);
    }

    @Test
    public void startWithAnEmptySimShowsTheEmptyView() {
        MainActivity activity = startMain();

        // With no contacts the adapter adds no trailing row either, so the count is 0.
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
        assertTrue(activity.findViewById(R.id.layout_empty).getHeight() > 0);
    }

    @Test
    public void refusedContactsPermissionOffersToAskAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // 2017 is the request code the app uses for this request; the answer below is delivered
        // with the same code.
        assertEquals(2017, first.requestCode);

        activity.onRequestPermissionsResult(2017, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shown on refusal offers a retry, and its positive button must start a fresh
        // request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(2017, again.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, again.requestedPermissions[0]);
    }

    @Test
    public void firstStartAsksForEachPermissionOnceTheOneBeforeIsAnswered() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // Built directly rather than through startMain, so no reading wait runs before the
        // requests are answered; the wait comes after the loop.
        ShadowActivity shadow = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<String> asked = new ArrayList<>();
        ShadowActivity.IntentForResult request;
        // The permission requests show up as activities started for result; the loop answers each
        // one until the activity starts no further request.
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            asked.add(names[0]);
            // Granting before dispatching the result makes the app's later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            // The who string routes the result to the activity's permission callback, the way the
            // platform delivers permission results.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        waitForReading();

        // The order comes from the app and differs from the PERMISSIONS array, where
        // WRITE_CONTACTS is second.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), asked);
    }

    @Test
    public void selectionCountsTogglesSelectsAllAndLeaves() {
        putOnSim("a", "1", "b", "2", "c", "3");
        MainActivity activity = startMain();
        ListView list = list(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Long-pressing row 0 enters selection mode with that row selected, so tapping row 1 makes
        // two selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertTrue(adapter(activity).isSelectionMode());
        assertEquals("2 selected", toolbar.getTitle().toString());
        // A second tap on the same row unselects it.
        list.performItemClick(null, 1, 1);
        assertEquals("1 selected", toolbar.getTitle().toString());

        MenuItem selectAll = toolbar.getMenu().findItem(R.id.menu_select_all);
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        assertTrue(adapter(activity).isAllSelected());
        // With all rows selected, the select-all item switches to the unselect icon, and it
        // switches back after the next press.
        assertEquals(R.drawable.ic_unselect_all, shadowOf(selectAll.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        assertTrue(adapter(activity).isNoneSelected());
        assertEquals(R.drawable.ic_select_all, shadowOf(selectAll.getIcon()).getCreatedFromResId());

        // Back leaves selection mode and restores the app name as the title.
        activity.onBackPressed();
        assertTrue(!adapter(activity).isSelectionMode());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
    }

    @Test
    public void searchFiltersByNameAndClearingRestores() {
        putOnSim("Alice", "1", "Bob", "2", "Malcolm", "3");
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        // AL matches Alice and Malcolm, so the filter ignores case and matches inside the name.
        search.setQuery("AL", false);
        // waitFor lets the filtered list arrive after setQuery returns.
        waitFor(() -> adapter(activity).getContacts().size() == 2);
        assertEquals(Arrays.asList("Alice:1", "Malcolm:3"), listed(activity));

        search.setQuery("", false);
        waitFor(() -> adapter(activity).getContacts().size() == 3);
        assertEquals(Arrays.asList("Alice:1", "Bob:2", "Malcolm:3"), listed(activity));
    }

    /** Lets the animations run to their end. */
    private static void settle() {
        // Advances the main looper clock by one second, running delayed posts such as animation
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void clickRowButton(MainActivity activity, int position, int buttonId) {
        ListView list = list(activity);
        // The row is a fresh one from getView, yet its button listeners still act on that
        // position's contact.
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    @Test
    public void callStartsACallToTheNumber() {
        putOnSim("Alice", "0901234567");
        MainActivity activity = startMain();

        clickRowButton(activity, 0, R.id.btn_call);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the stored number as a tel: Uri.
        assertEquals("tel:0901234567", call.getDataString());
    }

    @Test
    public void callWithoutPermissionAsksForItInstead() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        putOnSim("Alice", "0901234567");
        MainActivity activity = startMain();
        // Kept so the request made after the click can be told apart from any made at start.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();

        clickRowButton(activity, 0, R.id.btn_call);

        // Drains every started activity; none of them may be a call.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atStart, request);
        // 2016 is the request code the app uses when a call needs CALL_PHONE.
        assertEquals(2016, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
    }

    @Test
    public void messageOpensTheSmsScreenWithTheNumber() {
        putOnSim("Alice", "0901234567");
        MainActivity activity = startMain();

        clickRowButton(activity, 0, R.id.btn_message);

        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        assertEquals("vnd.android-dir/mms-sms", message.getType());
        assertEquals("0901234567", message.getStringExtra("address"));
    }

    @Test
    public void floatingMenuFollowsMenuKeyBackAndScrolling() {
        MainActivity activity = startMain();
        FloatingActionMenu menu = activity.findViewById(R.id.fab_menu);

        // The menu key opens the floating menu, and the next press closes it.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(menu.isOpened());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(!menu.isOpened());
        menu.open(false);
        settle();
        // Back with the menu open only closes the menu; the activity does not finish.
        activity.onBackPressed();
        settle();
        assertTrue(!menu.isOpened());
        assertTrue(!activity.isFinishing());

        CoordinatorLayout parent = (CoordinatorLayout) menu.getParent();
        ScrollFAMBehaviour behaviour = (ScrollFAMBehaviour) ((CoordinatorLayout.LayoutParams) menu.getLayoutParams()).getBehavior();
        ListView list = list(activity);
        // The behaviour takes part in vertical nested scrolls that come from the list.
        assertTrue(behaviour.onStartNestedScroll(parent, menu, list, list, View.SCROLL_AXIS_VERTICAL));
        // A positive dyConsumed of 10 hides the menu once its animation ends.
        behaviour.onNestedScroll(parent, menu, list, 0, 10, 0, 0);
        settle();
        assertEquals(View.GONE, menu.getVisibility());
        behaviour.onNestedScroll(parent, menu, list, 0, -10, 0, 0);
        // Scrolling back with -10 shows the menu at once, checked without settling.
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
