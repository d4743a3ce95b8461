/*
 * Robolectric tests that drive the camera screen end to end. Each test first creates an account
 * and the camera SN through api.Cloud, then adds records at device-local times. It reaches the
 * screen the way a user does, through the device list. Because the fake cloud's calls finish
 * asynchronously, every step that loads data is followed by waitFor or by idle, which advances the
 * paused main looper. seedDevice must run before openDevice, and records must be added before the
 * screen opens so that its first load sees them.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.ui.imagescaling.PinchImageView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceActivityTest extends AppTestBase {

    /**
     * Every helper is keyed on this serial: the edits, the records, the row that gets tapped and
     * the folder the download is saved to.
     */
    private static final String SN = "SN0001";
    /**
     * The application context that is passed to every Cloud call these tests make.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();

    /** Signs up, adds a camera (api version 1 or 2) and puts it in zone -05:00, all through api.Cloud. */
    private void seedDevice(int apiVersion) {
        // The account is signed up and logged in first, so the add and edit that follow run in
        // this account's session.
        signUpAndLogIn("ann@example.com", "secret1");
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceAsync("Cam", SN, apiVersion, cb, mCtx))));
        // Only the timezone is set. Its offset of -05:00 matches the GMT-05:00 used by addRecords
        // and the "UTC-05:00" labels the tests assert.
        edit(null, null, null, null, null, null, null, null, null, null, null, "-05:00");
    }

    private void edit(String name, String upload, String mode, String lightTime, String hours, String brightness,
                      String rotation, String sensitivity, String frequency, String photoB, String photoA, String timezone) {
        // The argument after photoA is "250" whenever photoB is given and null otherwise, so any
        // edit that sets the photo gaps also sets that one.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.editDeviceAsync(name, SN, null, null, upload, mode, lightTime, hours,
                brightness, rotation, sensitivity, frequency, photoB, photoA, photoB != null ? "250" : null, timezone, cb, mCtx))));
    }

    /** Adds records at the given times of the device's zone, as the camera uploads them. */
    private void addRecords(String... deviceLocalTimes) throws Exception {
        // The times are parsed in the device's zone and not the JVM's. For example, "2026-03-10
        // 23:30" at GMT-05:00 becomes 2026-03-11 04:30 GMT.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        for (String t : deviceLocalTimes) {
            mCloud.addRecord(SN, f.parse(t).getTime());
        }
    }

    /** Opens the camera as a user does: the device list, then a tap on its row. */
    private DeviceActivity openDevice() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lv_device_list);
        // The adapter is filled asynchronously after the list's load, so the test waits for a
        // first row before it touches the list.
        waitFor("the device row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // populateItems makes the ListView create its child rows without a real layout, so
        // getChildAt(0) is not null.
        shadowOf(rows).populateItems();
        // The click goes to the row's inner llyt_device view, which holds the click handler. A
        // click on the row itself would not be handled.
        assertTrue(rows.getChildAt(0).findViewById(R.id.llyt_device).performClick());
        // The DeviceActivity is built from the activity the list started, so it receives the same
        // intent extras as in the app.
        DeviceActivity device = startNext(list, DeviceActivity.class);
        waitLoaded(device);
        return device;
    }

    private static void waitLoaded(DeviceActivity a) {
        // Both conditions are needed. The reload button alone can be visible while the processing
        // overlay still covers a load in progress.
        waitFor("the records", () -> a.findViewById(R.id.ibtn_reload_records).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.rlyt_processing_screen).getVisibility() != View.VISIBLE);
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward, so delayed posts such as animations and play
        // steps run within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(DeviceActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The record times the list shows, in order. */
    private static List<String> shownTimes(DeviceActivity a) {
        ListView lv = a.findViewById(R.id.lv_device_image_record_list);
        shadowOf(lv).populateItems();
        List<String> times = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // substring(0, 16) keeps only "yyyy-MM-dd HH:mm" of the shown time, so seconds and any
            // suffix don't affect the comparison.
            times.add(text(lv.getChildAt(i), R.id.tv_device_image_record_time).substring(0, 16));
        }
        return times;
    }

    private static void assertDay(DeviceActivity a, String date, String... times) {
        assertEquals(date, text(a, R.id.tv_records_date));
        // The order matters: rows are compared in list order, which is newest first.
        assertEquals(Arrays.asList(times), shownTimes(a));
    }

    private static void clickAndLoad(DeviceActivity a, int id) {
        click(a, id);
        waitLoaded(a);
    }

    /** Picks a menu item of the toolbar as a tap would, once the item is enabled. */
    private static void menu(DeviceActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.w_toolbar);
        // The item may be missing or disabled until the device's details have loaded, so the test
        // waits before acting on it.
        waitFor("the menu item", () -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isEnabled());
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static void pressDialog(int button) {
        // The dialog is cast to the support AlertDialog, which is the type these screens show.
        // idle(0) then runs the handler the button posted.
        assertTrue(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick());
        idle(0);
    }

    /** Dispatches a touch event with fingers at the given x positions, all at y 200. */
    private static void touch(View v, int action, float... xs) {
        // Pointer ids equal their indexes, so pointer i in every event is the same finger.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. The remaining arguments are zero meta and
        // button state, precision 1, and no device, edge flags, source or flags.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void swipe(View v, float fromX, float toX) {
        touch(v, MotionEvent.ACTION_DOWN, fromX);
        // A single midway move lets the view see motion between the down and the up. The idle(500)
        // afterwards lets the swipe's animation settle.
        touch(v, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(v, MotionEvent.ACTION_UP, toX);
        idle(500);
    }

    /** Waits until the viewer shows its record's image. */
    private static void waitImage(DeviceActivity a) {
        // The idle lets any step animation finish first, so the visibility check that follows
        // applies to the new record.
        idle(400);
        waitFor("the record image", () -> a.findViewById(R.id.iv_record_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dayOfRecordsInDeviceZoneWithDayButtonsAndDebugPanel() throws Exception {
        // Version 1 seeds the camera with the first api version.
        seedDevice(1);
        // 23:30 at -05:00 is the next day in GMT; the device's day must still hold it.
        addRecords("2026-03-08 12:00", "2026-03-10 08:00", "2026-03-10 23:30", "2026-03-12 06:00");
        DeviceActivity a = openDevice();
        // The first day shown is that of the newest record.
        assertDay(a, "2026-03-12", "2026-03-12 06:00");
        ListView lv = a.findViewById(R.id.lv_device_image_record_list);
        // Each row carries the device's zone label, taken from the timezone set by seedDevice.
        assertEquals("UTC-05:00", text(lv.getChildAt(0), R.id.tv_device_image_record_timezone));
        // The previous-day button is shown because older records exist.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibtn_load_prev_date_records).getVisibility());

        clickAndLoad(a, R.id.ibtn_load_prev_date_records);
        assertDay(a, "2026-03-10", "2026-03-10 23:30", "2026-03-10 08:00");
        clickAndLoad(a, R.id.ibtn_load_prev_date_records);
        assertDay(a, "2026-03-08", "2026-03-08 12:00");
        // On the oldest day with records, the previous-day button is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ibtn_load_prev_date_records).getVisibility());
        clickAndLoad(a, R.id.ibtn_load_next_date_records);
        assertDay(a, "2026-03-10", "2026-03-10 23:30", "2026-03-10 08:00");
        clickAndLoad(a, R.id.ibtn_load_next_date_records);
        assertDay(a, "2026-03-12", "2026-03-12 06:00");
        clickAndLoad(a, R.id.ibtn_load_next_date_records);
        // With no later record, next reloads the day shown.
        assertDay(a, "2026-03-12", "2026-03-12 06:00");

        // Six quick taps then a long press on the date open the debug panel with the GMT query range.
        View date = a.findViewById(R.id.tv_records_date);
        View panel = a.findViewById(R.id.rlyt_device_image_record_debug_info_view);
        assertEquals(View.GONE, panel.getVisibility());
        for (int i = 0; i < 6; i++) {
            date.performClick();
        }
        assertTrue(date.performLongClick());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The device's day 2026-03-12, from 00:00 to 23:59:59 at -05:00, is queried as 05:00 that
        // day to 04:59:59 the next day in GMT.
        assertEquals("2026-03-12 05:00:00~2026-03-13 04:59:59", text(a, R.id.debug_tv_query_range));
        assertEquals("2026-03-12 00:00:00~2026-03-12 23:59:59", text(a, R.id.debug_tv_query_range_timezone_result));
        // The newest record before the shown day is 2026-03-10 23:30 local. This is shown in GMT,
        // 2026-03-11 04:30:00.
        assertEquals("2026-03-11 04:30:00", text(a, R.id.debug_tv_pre_record_time));
        click(a, R.id.debug_btn_close);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void snapshotShowsOnTheFollowingReloadAndGridChoiceIsKept() throws Exception {
        seedDevice(1);
        addRecords("2026-03-10 08:00");
        DeviceActivity a = openDevice();
        GridView grid = a.findViewById(R.id.gv_device_image_record_list);
        // Before the toggle the grid holds no items, because the list view is the one in use.
        assertEquals(0, grid.getAdapter().getCount());

        menu(a, R.id.action_toggle_view);
        // The toggle is written to shared preferences, and a later open reads the choice back from
        // there.
        assertTrue(mPrefs.getImageRecordListGridviewFlagFromSharedPreferences());

        // Snapshot is enabled once the device's firmware is known. Taken from the record viewer,
        // it closes the viewer, as the records it walks are emptied for the reload.
        grid.performItemClick(null, 0, 0);
        waitImage(a);
        menu(a, R.id.action_snapshot);
        assertEquals(View.GONE, a.findViewById(R.id.rlyt_record_image_view).getVisibility());
        // Each check advances the clock by a second, so the snapshot's delayed reload steps can
        // run before the count is read again.
        waitFor("the snapshot record after the reload", () -> {
            idle(1000);
            return grid.getAdapter().getCount() == 1;
        });
        waitLoaded(a);
        // A further manual reload still shows the one record, in the grid and not in the list.
        clickAndLoad(a, R.id.ibtn_reload_records);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lv_device_image_record_list).getVisibility());

        // The grid choice is kept for the next visit.
        DeviceActivity again = openDevice();
        assertEquals(View.VISIBLE, again.findViewById(R.id.gv_device_image_record_list).getVisibility());
    }

    @Test
    public void deleteByLongPressAndFromTheViewer() throws Exception {
        seedDevice(1);
        addRecords("2026-03-10 08:00", "2026-03-10 12:00", "2026-03-10 18:00");
        DeviceActivity a = openDevice();
        ListView lv = a.findViewById(R.id.lv_device_image_record_list);
        shadowOf(lv).populateItems();

        // The long-click listener is called directly for position 1, which is the 12:00 record
        // because the list runs newest first.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().startsWith("Delete the record of 2026-03-10 12:00"));
        // The neutral button dismisses the dialog without deleting, so all three records remain.
        pressDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, lv.getAdapter().getCount());

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> lv.getAdapter().getCount() == 2);
        clickAndLoad(a, R.id.ibtn_reload_records);
        assertDay(a, "2026-03-10", "2026-03-10 18:00", "2026-03-10 08:00");

        // Deleting the viewer's record moves it to the neighbour; deleting the last one closes it.
        shadowOf(lv).populateItems();
        // After the delete the list holds 18:00 and 08:00, so position 1 opens the 08:00 record.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        waitImage(a);
        click(a, R.id.ibtn_record_image_delete);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> lv.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlyt_record_image_view).getVisibility());
        assertTrue(text(a, R.id.tv_record_time).startsWith("(UTC-05:00) 2026-03-10 18:00"));
        waitImage(a);
        click(a, R.id.ibtn_record_image_delete);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> lv.getAdapter().getCount() == 0);
        assertEquals(View.GONE, a.findViewById(R.id.rlyt_record_image_view).getVisibility());
    }

    @Test
    public void viewerStepsZoomsPlaysAndDownloads() throws Exception {
        seedDevice(1);
        addRecords("2026-03-10 08:00", "2026-03-10 12:00", "2026-03-10 18:00");
        DeviceActivity a = openDevice();
        ListView lv = a.findViewById(R.id.lv_device_image_record_list);
        View viewer = a.findViewById(R.id.rlyt_record_image_view);
        PinchImageView image = a.findViewById(R.id.iv_record_image);
        shadowOf(lv).populateItems();

        // Position 0 is the newest record, 18:00. The index "3/3" shows that the viewer counts
        // from the oldest record.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        waitImage(a);
        assertEquals("Cam", text(a, R.id.tv_record_device_name));
        assertTrue(text(a, R.id.tv_record_time).startsWith("(UTC-05:00) 2026-03-10 18:00"));
        Spanned type = (Spanned) ((TextView) a.findViewById(R.id.tv_record_type)).getText();
        assertEquals("[ snapshot ]", type.toString());
        ForegroundColorSpan colour = type.getSpans(0, type.length(), ForegroundColorSpan.class)[0];
        // Only the RGB bits are compared; the mask drops alpha from both colours.
        assertEquals(AppConfig.getEventColor(a, "snapshot") & 0xFFFFFF, colour.getForegroundColor() & 0xFFFFFF);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("3/3", text(a, R.id.tv_play_index_info));

        // A left swipe steps to the next (older) record in the list, a right swipe back.
        swipe(image, 300, 50);
        // The left swipe moves from index 3 to 2, which is the 12:00 record.
        assertEquals("2/3", text(a, R.id.tv_play_index_info));
        assertTrue(text(a, R.id.tv_record_time).contains("2026-03-10 12:00"));
        waitImage(a);
        swipe(image, 50, 300);
        assertEquals("3/3", text(a, R.id.tv_play_index_info));

        // Pinch zoom: the image is scaled, and a one-finger drag then pans instead of stepping.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(image, MotionEvent.ACTION_DOWN, 20);
        touch(image, MotionEvent.ACTION_POINTER_DOWN | second, 20, 300);
        for (int i = 1; i <= 5; i++) {
            // Each move spreads the two fingers by 80 px. After five moves they are at -180 and
            // 500, a span of 680 against the starting 280.
            touch(image, MotionEvent.ACTION_MOVE, 20 - 40 * i, 300 + 40 * i);
        }
        touch(image, MotionEvent.ACTION_POINTER_UP | second, -180, 500);
        touch(image, MotionEvent.ACTION_UP, -180);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // Index 0 of the matrix is the x scale. A value above 1.5 means the pinch zoomed the image
        // in.
        assertTrue("zoomed " + m[0], m[0] > 1.5f);
        // While zoomed, the same left swipe only pans, so the index stays at 3/3.
        swipe(image, 300, 50);
        assertEquals("3/3", text(a, R.id.tv_play_index_info));

        // Back closes the viewer, not the screen; opening a record again resets the zoom.
        a.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(a.isFinishing());
        // Position 2 is the oldest record, so the index reads 1/3. Reopening it also resets the
        // scale type to FIT_CENTER.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertEquals("1/3", text(a, R.id.tv_play_index_info));
        waitImage(a);

        // Play steps through the newer records and stops at the newest.
        click(a, R.id.ibtn_play_pause_record);
        // The download button is hidden while play runs. Its return is what marks the end of play.
        assertEquals(View.GONE, a.findViewById(R.id.ibtn_record_image_download).getVisibility());
        List<String> seen = new ArrayList<>();
        // Each check advances 400 ms and records the index, so the test can show that play passed
        // through 2/3.
        waitFor("the end of play", () -> {
            idle(400);
            seen.add(text(a, R.id.tv_play_index_info));
            return a.findViewById(R.id.ibtn_record_image_download).getVisibility() == View.VISIBLE;
        });
        assertTrue(seen.toString(), seen.contains("2/3"));
        assertEquals("3/3", text(a, R.id.tv_play_index_info));
        waitImage(a);

        // Download saves the image shown under the app's multimedia folder.
        click(a, R.id.ibtn_record_image_download);
        File saved = new File(AppConfig.APP_MULTIMEDIA_PATH + "/Snapshot Light/" + SN + "/ImageRecords");
        String[] names = saved.list((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, names.length);
        // The file name starts with the record's device-local time as yyyyMMddHHmmss, so 18:00 on
        // 2026-03-10 gives 20260310180000.
        assertTrue(names[0], names[0].matches("20260310180000\\.\\d+Z0500_S\\.jpg"));
        assertTrue(new File(saved, names[0]).length() > 0);
        assertTrue(lastToast().startsWith("Saved to "));

        // The first Back only closes the viewer that was reopened, and the second finishes the
        // screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // After a rotation Back still closes the viewer first, on the restored tab.
        DeviceActivity turned = Robolectric.buildActivity(DeviceActivity.class, a.getIntent()).setup().recreate().get();
        waitLoaded(turned);
        ((ListView) turned.findViewById(R.id.lv_device_image_record_list)).performItemClick(null, 0, 0);
        waitImage(turned);
        turned.onBackPressed();
        assertEquals(View.GONE, turned.findViewById(R.id.rlyt_record_image_view).getVisibility());
        assertFalse(turned.isFinishing());
    }

    /** Taps, through the window, the pager title strip's title at the given index (0 previous, 2 next). */
    private static void tapTitle(DeviceActivity a, int index) {
        // Only the pager's PagerTabStrip child is wanted. The loop keeps the last child that is
        // one, and the strip is null if there is none.
        ViewPager pager = a.findViewById(R.id.v_custom_view_pager);
        PagerTabStrip strip = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            strip = (pager.getChildAt(i) instanceof PagerTabStrip) ? (PagerTabStrip) pager.getChildAt(i) : strip;
        }
        // The strip's children 0, 1 and 2 are the previous, current and next titles.
        View title = strip.getChildAt(index);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        float x = at[0] + title.getWidth() / 2f, y = at[1] + title.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events are sent through the decor view, so they reach the strip by hit-testing, as a
        // real tap does.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void tabStripTitlesSwitchTabsWhileSwipingIsOff() throws Exception {
        seedDevice(1);
        DeviceActivity a = openDevice();
        ViewPager pager = a.findViewById(R.id.v_custom_view_pager);
        assertEquals("Configuration", pager.getAdapter().getPageTitle(1));

        // A swipe across the pager leaves page 0 in place, because swiping is turned off.
        swipe(pager, 300, 20);
        assertEquals(0, pager.getCurrentItem());

        tapTitle(a, 2);
        assertEquals(1, pager.getCurrentItem());
        // The tab's own refresh fills the frequency (60 Hz is the second entry).
        waitFor("the configuration", () -> ((Spinner) a.findViewById(R.id.sp_image_frequency)).getSelectedItemPosition() == 1);
        tapTitle(a, 0);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void configurationApplyRoundTrip() throws Exception {
        seedDevice(2);
        // The arguments are name, upload time, mode, lighting time, hours, brightness, rotation,
        // sensitivity, frequency, photoB and photoA. The timezone is left unchanged.
        edit("Porch", "600", "4", "10", "6,7,18", "50", "2", "20", "50", "500", "500", null);
        DeviceActivity a = openDevice();
        tapTitle(a, 2);
        waitFor("the configuration", () -> "Porch".equals(text(a, R.id.et_device_name)));
        waitLoaded(a);
        // The short idle lets the spinners' selection listeners run before the rows' visibility is
        // read.
        idle(100);

        Spinner mode = a.findViewById(R.id.sp_snapshot_mode);
        View sensitivityRow = a.findViewById(R.id.llyt_motion_sensitivity), intervalRow = a.findViewById(R.id.llyt_interval);
        // Mode "4" shows as spinner position 1. For it the sensitivity row is hidden and the
        // interval row is shown.
        assertEquals(1, mode.getSelectedItemPosition());
        assertEquals(View.GONE, sensitivityRow.getVisibility());
        assertEquals(View.VISIBLE, intervalRow.getVisibility());
        int[] ids = {R.id.sp_motion_sensitivity, R.id.sp_interval, R.id.sp_lighting_brightness, R.id.sp_event_lighting_time,
                R.id.sp_image_rotation, R.id.sp_image_frequency, R.id.sp_snapshot_rule};
        // These are the expected positions for each spinner in ids, in the same order.
        int[] expected = {2, 1, 0, 1, 2, 0, 2};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("spinner " + i, expected[i], ((Spinner) a.findViewById(ids[i])).getSelectedItemPosition());
        }
        assertTrue(((android.widget.Switch) a.findViewById(R.id.sw_lighting_schedule)).isChecked());
        GridView hours = a.findViewById(R.id.gv_lighting_schedule_list);
        assertEquals(View.VISIBLE, hours.getVisibility());

        // Position 0 is an event mode, so the two rows swap their visibility.
        mode.setSelection(0);
        idle(100);
        assertEquals(View.VISIBLE, sensitivityRow.getVisibility());
        assertEquals(View.GONE, intervalRow.getVisibility());
        ((Spinner) a.findViewById(R.id.sp_motion_sensitivity)).setSelection(0);
        ((Spinner) a.findViewById(R.id.sp_snapshot_rule)).setSelection(1);
        ((Spinner) a.findViewById(R.id.sp_image_frequency)).setSelection(1);
        // Hour cell 7 was already set, so this tap clears it, and the tap on cell 20 adds that
        // hour. Hours 6, 7 and 18 become 6, 18 and 20.
        hours.performItemClick(null, 7, 7);
        hours.performItemClick(null, 20, 20);
        type(a, R.id.et_device_name, "Garden");
        click(a, R.id.btn_apply);
        // The action bar title only changes after the apply, once the device has been fetched
        // again, so it shows when the round trip is done.
        waitFor("the refetch", () -> "Garden".equals(a.getSupportActionBar().getTitle()));
        waitLoaded(a);

        // The values are read back from the cloud's device list under "others", keyed by the
        // serial.
        JsonObject held = call(cb -> Cloud.getDeviceListAsync(cb, mCtx)).getAsJsonObject("others").getAsJsonObject(SN);
        StringBuilder got = new StringBuilder();
        for (String key : new String[]{"name", "captureModeSet", "motionSensitivitySet", "frequencySet", "uploadFileTimeSet",
                "eventLightingActiveTimeSet", "photoBSet", "photoASet", "photoGSet"}) {
            // Quotes are stripped so string and number values print the same way in the joined
            // line.
            got.append(held.get(key).toString().replace("\"", "")).append(' ');
        }
        // The interval is not sent in an event mode; the rule 1:3 goes as photo gaps of 250.
        assertEquals("Garden 3 250 60 600 {0:6,1:18,2:20} 250 750 250 ", got.toString());
        // The refetched values are shown again.
        assertEquals(0, mode.getSelectedItemPosition());
        assertEquals(1, ((Spinner) a.findViewById(R.id.sp_snapshot_rule)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) a.findViewById(R.id.sp_motion_sensitivity)).getSelectedItemPosition());
    }

    @Test
    public void guestIsRefusedDeleteAndEditAndSeesTheCloudsValuesAgain() throws Exception {
        // bob is signed up first so that he exists as an account. seedDevice then logs ann in and
        // makes her the device's owner.
        signUpAndLogIn("bob@example.com", "secret2");
        seedDevice(1);
        addRecords("2026-03-10 08:00");
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceGuestAsync(SN, "bob@example.com", cb, mCtx))));
        // Logging back in as bob makes the screen open in a guest's session.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.loginAsync("bob@example.com", "secret2", null, null, cb, mCtx))));
        DeviceActivity a = openDevice();
        ListView lv = a.findViewById(R.id.lv_device_image_record_list);
        shadowOf(lv).populateItems();

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitLoaded(a);
        // The cloud's refusal text is shown as a toast, and the record stays in the list.
        assertEquals("device not found", lastToast());
        assertEquals(1, lv.getAdapter().getCount());

        tapTitle(a, 2);
        waitLoaded(a);
        type(a, R.id.et_device_name, "Mine");
        click(a, R.id.btn_apply);
        // After the refused apply, the name field is filled again with the cloud's value "Cam".
        waitFor("the refetch", () -> "Cam".equals(text(a, R.id.et_device_name)));
        waitLoaded(a);
        assertEquals("permission denied: only the owner can edit the device", lastToast());
    }
}
