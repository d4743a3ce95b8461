/*
 * Robolectric tests for the device list screen and the screens it opens. They check the order of
 * rows, the colours and status icons, the fetching and caching of row pictures, the long-press
 * options with their delete confirmation, guest sharing, and the menu's navigation. Accounts and
 * devices are seeded through api.Cloud. The rows are then laid out at a fixed size, so every row
 * exists as a child view and can be found by its device name.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceListTest extends AppTestBase {

    /**
     * The application context that is passed to every Cloud call these tests make.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();

    /** The app stops a list's token timer only at destroy; the base stops ours so it cannot post into later tests' sessions. */
    private void addDevice(String name, String sn) {
        // This overload takes no api version argument.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceAsync(name, sn, cb, mCtx))));
    }

    /** bob owns "Shop" (BOB1) and shares it with ann; ann owns "Garage" (ANN1) and "Porch" (ANN2); ann is logged in. */
    private void seedAnnAndBob() {
        signUpAndLogIn("ann@example.com", "secret1");
        // Signing bob up leaves his session current, so "Shop" is added as his device. ann's
        // log-in then makes her the current user.
        signUpAndLogIn("bob@example.com", "secret2");
        addDevice("Shop", "BOB1");
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceGuestAsync("BOB1", "ann@example.com", cb, mCtx))));
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.loginAsync("ann@example.com", "secret1", null, null, cb, mCtx))));
        addDevice("Garage", "ANN1");
        addDevice("Porch", "ANN2");
    }

    /** Opens the list as the log-in screen does and waits for its first load. */
    private DeviceListActivity openList() {
        // An explicit intent is passed, as the screen receives one when it is opened from log-in.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(mCtx, DeviceListActivity.class)).setup().get();
        waitLoaded(list);
        return list;
    }

    private static void waitLoaded(DeviceListActivity list) {
        SwipeRefreshLayout swipe = list.findViewById(R.id.w_swipe_refresh_layout);
        // The list is treated as loaded once the refresh spinner has stopped.
        waitFor("the device list", () -> !swipe.isRefreshing());
    }

    /** Lays the list out as the screen does and returns its rows by device name, in order. */
    private static Map<String, View> rows(DeviceListActivity list) {
        ListView lv = list.findViewById(R.id.lv_device_list);
        // A fixed 480 by 4000 layout is tall enough for every row to be created as a child. The
        // LinkedHashMap keeps the rows in screen order.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            rows.put(((TextView) lv.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString(), lv.getChildAt(i));
        }
        return rows;
    }

    private static String[] names(DeviceListActivity list) {
        return rows(list).keySet().toArray(new String[0]);
    }

    /** Long-presses a row and returns its options dialog's items. */
    private static AlertDialog longPress(DeviceListActivity list, String name) {
        assertTrue(rows(list).get(name).findViewById(R.id.llyt_device).performLongClick());
        // The idle lets the options dialog show before it is fetched as the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] items(AlertDialog dialog) {
        ListView lv = dialog.getListView();
        String[] items = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(lv.getAdapter().getItem(i));
        }
        return items;
    }

    private static void choose(AlertDialog dialog, int position) {
        // The click is made with a null view. The dialog's list handles the item by position
        // alone.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int resId(View row, int id) {
        // The shadow records which resource the drawable was loaded from, so the test can tell the
        // online icon from the offline one.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        return ContextCompat.getColor(mCtx, id);
    }

    @Test
    public void listPutsOnlineFirstOwnersBlackSharedBlueAndRefreshes() throws Exception {
        seedAnnAndBob();
        // Garage is offline and Porch has a record from a minute ago. The dev debug flag makes the
        // rows show their debug panel.
        mCloud.setDeviceOnline("ANN1", false);
        mCloud.addRecord("ANN2", System.currentTimeMillis() - 60000);
        AppConfig.setDevDebug(true);

        DeviceListActivity list = openList();
        Map<String, View> rows = rows(list);
        // Online devices come first, and the offline Garage is last. A shared device is drawn in
        // blue and an owned one in black.
        assertArrayEquals(new String[]{"Shop", "Porch", "Garage"}, rows.keySet().toArray());
        assertEquals(color(R.color.md_blue_600), ((TextView) rows.get("Shop").findViewById(R.id.tv_device_name)).getCurrentTextColor());
        assertEquals(color(R.color.md_black_1000), ((TextView) rows.get("Porch").findViewById(R.id.tv_device_name)).getCurrentTextColor());
        assertEquals(R.mipmap.ic_device_status_online, resId(rows.get("Porch"), R.id.iv_device_status));
        assertEquals(R.mipmap.ic_device_status_offline, resId(rows.get("Garage"), R.id.iv_device_status));
        assertEquals(View.VISIBLE, rows.get("Porch").findViewById(R.id.llyt_debug_info).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.emptyview_no_device).getVisibility());

        // Drawn, the row fetches its picture through devicesRecordImageGet and keeps it in a cache file.
        ImageView picture = rows.get("Porch").findViewById(R.id.iv_device_picture);
        waitFor("the picture's loader", () -> !(picture.getDrawable() instanceof BitmapDrawable));
        // The picture is only fetched once the view is drawn. The test therefore first waits for a
        // non-bitmap drawable and then draws the view into a 96x72 canvas.
        picture.draw(new Canvas(Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)));
        File cacheDir = new File(AppConfig.APP_MULTIMEDIA_PATH + "/Snapshot Light/ANN2/ImageRecords/.caches");
        // The cache file has to both exist and decode as a bitmap before its path is kept for the
        // later check.
        waitFor("the picture's cache file", () -> cacheDir.list() != null && cacheDir.list().length == 1
                && BitmapFactory.decodeFile(new File(cacheDir, cacheDir.list()[0]).getPath()) != null);
        String cacheFile = new File(cacheDir, cacheDir.list()[0]).getPath();

        // Pull to refresh picks up the new online states; the picture now comes from the cache file.
        mCloud.setDeviceOnline("ANN1", true);
        mCloud.setDeviceOnline("BOB1", false);
        SwipeRefreshLayout swipe = list.findViewById(R.id.w_swipe_refresh_layout);
        // The listener is private in SwipeRefreshLayout. Reading it by reflection lets the test
        // start a refresh the way a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitLoaded(list);
        rows = rows(list);
        // Once the online states change, Garage is online and Shop is offline, so the order
        // becomes Garage, Porch, Shop.
        assertArrayEquals(new String[]{"Garage", "Porch", "Shop"}, rows.keySet().toArray());
        ImageView cached = rows.get("Porch").findViewById(R.id.iv_device_picture);
        // The bitmap's source path proves that the picture came from the cache file and not from a
        // new fetch.
        waitFor("the cached picture", () -> cached.getDrawable() instanceof BitmapDrawable
                && cacheFile.equals(shadowOf(((BitmapDrawable) cached.getDrawable()).getBitmap()).getCreatedFromPath()));
    }

    @Test
    public void longPressOffersShareToOwnersOnlyAndDeleteAsksFirst() {
        seedAnnAndBob();
        DeviceListActivity list = openList();
        // Owned devices offer Share and Delete. The shared device Shop offers Delete only.
        assertArrayEquals(new String[]{"Share", "Delete"}, items(longPress(list, "Garage")));
        AlertDialog options = longPress(list, "Shop");
        assertArrayEquals(new String[]{"Delete"}, items(options));

        choose(options, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the device \"Shop\"?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The neutral button cancels, so all three rows remain.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, names(list).length);

        choose(longPress(list, "Shop"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the reload", () -> names(list).length == 2);
        assertArrayEquals(new String[]{"Garage", "Porch"}, names(list));

        for (String name : new String[]{"Garage", "Porch"}) {
            // The expected count is worked out before the delete. For owned devices position 1 is
            // Delete.
            int left = names(list).length - 1;
            choose(longPress(list, name), 1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the reload", () -> names(list).length == left);
        }
        // Once the last device is gone, the empty view is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyview_no_device).getVisibility());
    }

    @Test
    public void shareListsGuestsAddsByAccountAndDeletesSelected() {
        // carl is signed up first so that his account exists when he is later added as a guest.
        signUpAndLogIn("carl@example.com", "secret3");
        seedAnnAndBob();
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceGuestAsync("ANN1", "bob@example.com", cb, mCtx))));
        DeviceListActivity list = openList();
        choose(longPress(list, "Garage"), 0);
        DeviceShareActivity share = startNext(list, DeviceShareActivity.class);
        ListView users = share.findViewById(R.id.lv_user_list);
        Button delete = share.findViewById(R.id.btn_delete);
        waitFor("the guests", () -> guests(users).equals("bob@example.com"));
        assertFalse(delete.isEnabled());

        type(share, R.id.et_user_account, "nobody@example.com");
        click(share, R.id.btn_add);
        // An account that doesn't exist is refused, and the refusal is shown as a toast.
        waitFor("the refusal", () -> "account is not exist".equals(lastToast()));
        type(share, R.id.et_user_account, "carl@example.com");
        click(share, R.id.btn_add);
        waitFor("the new guest", () -> guests(users).equals("bob@example.com carl@example.com"));

        users.performItemClick(null, 2, 2);  // the footer row selects nothing
        assertFalse(delete.isEnabled());
        // Tapping a guest toggles its selection: the first tap enables Delete and the second
        // disables it again.
        users.performItemClick(null, 1, 1);
        assertTrue(delete.isEnabled());
        users.performItemClick(null, 1, 1);
        assertFalse(delete.isEnabled());
        users.performItemClick(null, 0, 0);
        click(share, R.id.btn_delete);
        // Deleting the selected bob leaves only carl, and the selection is cleared, so Delete is
        // disabled again.
        waitFor("the guest's removal", () -> guests(users).equals("carl@example.com"));
        assertFalse(delete.isEnabled());
    }

    private static String guests(ListView users) {
        StringBuilder sb = new StringBuilder();
        // Footer rows are left out of the count, so only the guest items are read and cast to
        // Device.User.
        for (int i = 0; i < users.getAdapter().getCount() - users.getFooterViewsCount(); i++) {
            sb.append(sb.length() > 0 ? " " : "").append(((Device.User) users.getAdapter().getItem(i)).usersAccount);
        }
        return sb.toString();
    }

    @Test
    public void addDeviceMenuAndProfileButtonOpenTheirScreens() {
        signUpAndLogIn("ann@example.com", "secret1");
        DeviceListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyview_no_device).getVisibility());
        // The add-device menu item opens the connect-and-add screen. The home button opens the
        // user profile.
        shadowOf(list).clickMenuItem(R.id.action_add_device);
        assertEquals(DeviceConnectAddActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(UserProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
