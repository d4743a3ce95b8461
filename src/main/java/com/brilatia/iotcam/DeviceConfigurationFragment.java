/*
 * Shows a camera device's settings as a name field, spinners, a switch and a 24-hour grid, loads
 * them from the cloud and sends edits back. onCreateView builds the option lists, each a list of
 * Bundles holding a "value" and a "text", and wires them to the controls. refresh, run from the
 * options menu or when the fragment becomes visible, takes the device from the host activity and
 * calls getDeviceConfig. getDeviceConfig finds that device in the cloud device list and selects
 * the matching or default entry in each control. The apply button turns the current selections
 * into editDevice parameters, and editDevice reloads through getDeviceConfig when it completes.
 * mFwNumber is shared state that decides which capture-mode values the mode spinner offers, and
 * onAttach must run before onCreateView because everything uses mActivity.
 */
package com.brilatia.iotcam;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.ui.UiCommon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceConfigurationFragment extends Fragment {
    /**
     * Built from the runtime class's simple name and also used inside every "LifeCycle" log line.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Set in onAttach by casting the context, so the host must be a DeviceActivity as well as a
     * FragmentInteractionListener. It supplies the action bar title, the current device and the
     * context for the cloud calls.
     */
    private DeviceActivity mActivity;
    /**
     * The same object as mActivity, seen through the listener interface. It is cleared in
     * onDetach, and refresh checks it for null before use.
     */
    private FragmentInteractionListener mActivityListener;

    /**
     * Created anew by initUiModule on every onCreateView. The processing screen is shown during
     * each cloud call and hidden when getDeviceConfig completes.
     */
    private ProcessingScreen mProcessingScreen;
    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private AppSharedPreferences mAppSharedPreferences;
    /**
     * Replaced on each refresh from the activity. The apply button and the schedule switch
     * listener read its sn.
     */
    private Device mDevice;
    /**
     * Firmware number the snapshot-mode list was last built for. onCreateView starts it at 1, and
     * getDeviceConfig rebuilds the list when the device reports a different number.
     */
    private int mFwNumber;

    /**
     * All view fields are looked up from the inflated layout in onCreateView or
     * initSnapshotModeSpinner.
     */
    private EditText mDeviceName_Et;
    private Spinner mSnapshotMode_Sp;
    private Spinner mMotionSensitivity_Sp;
    private Spinner mSnapshotRule_Sp;
    private Spinner mInterval_Sp;
    private Spinner mLightingBrightness_Sp;
    private Spinner mEventLightingTime_Sp;
    private Switch mLightingSchedule_Sw;
    private LightingScheduleGridAdapter mLightingScheduleGridAdapter;
    private GridView mLightingSchedule_Gv;
    private Spinner mImageRotation_Sp;
    private Spinner mImageFrequency_Sp;

    /**
     * Each of these is looked up only once, while still null, in initSnapshotModeSpinner. The
     * snapshot-mode selection listener toggles the visibility of the motion and interval rows.
     */
    private LinearLayout mMotionSensitivity_Llyt;
    private LinearLayout mSnapshotRule_Llyt;
    private LinearLayout mInterval_Llyt;

    /**
     * Each Bundle holds "value", the string sent to the cloud, and "text", the spinner label. A
     * spinner's selected position indexes straight into its list, so a list must not change
     * without its adapter being replaced.
     */
    private List<Bundle> mSnapshotModeList;
    private List<Bundle> mMotionSensitivityList;
    private List<Bundle> mSnapshotRuleList;
    private List<Bundle> mIntervalList;
    private List<Bundle> mLightingBrightnessList;
    private List<Bundle> mEventLightingTimeList;
    private List<Bundle> mImageRotationList;
    private List<Bundle> mImageFrequencyList;

    /**
     * Becomes true in onActivityCreated. setUserVisibleHint and isUserVisible check it so that no
     * refresh runs before the views and lists exist.
     */
    private boolean mIsActivityCreated = false;
    /**
     * Separates the before and after photo counts in a snapshot-rule value, as in "1:3".
     */
    private final String SNAPSHOT_RULE_VALUE_DELIMITER = ":";

    /**
     * Takes no arguments; all state comes from the host activity at attach time and from the cloud
     * at refresh.
     */
    public static DeviceConfigurationFragment newInstance() {
        DeviceConfigurationFragment fragment = new DeviceConfigurationFragment();
        return fragment;
    }

    /**
     * Needs mActivity from onAttach. The processing screen wraps a view found in the activity's
     * layout, not the fragment's, so the activity must contain rlyt_processing_screen.
     */
    private void initUiModule() {
        mToast = new Toast(mActivity);
        mSoftKeyboard = new SoftKeyboard(mActivity);
        mProcessingScreen = new ProcessingScreen(mActivity,
                mActivity.findViewById(R.id.rlyt_processing_screen));
    }

    /**
     * Returns a map with keys "B" and "A", starting from the PHOTO_B_SET and PHOTO_A_SET defaults.
     * For example, "1:3" gives B=1 and A=3, while null, "", "1:2:3" or "x" leave both defaults in
     * place.
     */
    private Map<String, Integer> parseSnapshotRuleValue(String value) {
        // Double-brace initialisation creates an anonymous HashMap subclass that holds the two
        // defaults before any parsing is done.
        Map<String, Integer> valueMap = new HashMap<String, Integer>() {{
            put("B", Cloud.DeviceConfiguration.PHOTO_B_SET);
            put("A", Cloud.DeviceConfiguration.PHOTO_A_SET);
        }};
        String[] splitValues;
        if (!TextUtils.isEmpty(value))
            splitValues = value.split(SNAPSHOT_RULE_VALUE_DELIMITER);
        else
            splitValues = new String[]{};
        // Only a value with exactly two parts is used. If the first part parses and the second
        // does not, B is already overwritten while A keeps its default, because the caught
        // exception stops only the remaining put.
        if (splitValues.length == 2) {
            try {
                valueMap.put("B", Integer.parseInt(splitValues[0]));
                valueMap.put("A", Integer.parseInt(splitValues[1]));
            } catch (NumberFormatException exception) {
            }
        }
        return valueMap;
    }

    /**
     * For example, (1, 3) gives "1:3". The same format builds the list values and the strings that
     * getDeviceConfig compares against them, so the two must stay in step.
     */
    private String createSnapshotRuleValue(int before, int after) {
        return String.format(
                "%d%s%d",
                before,
                SNAPSHOT_RULE_VALUE_DELIMITER,
                after
        );
    }

    /**
     * Appends the photo unit string to the rule value, so "1:3" is labelled "1:3 " followed by
     * that unit.
     */
    private String createSnapshotRuleText(String value) {
        return String.format(
                "%s %s",
                value,
                getString(R.string.photo_unit_sheet)
        );
    }

    /**
     * Shows a count of seconds in the largest unit that reaches at least one. For example, 30
     * gives 30 seconds, 600 gives 10 minutes and 3600 gives 1 hour. Zero or a negative count gives
     * the "none" string.
     */
    private String getTimeText(int second) {
        String text;
        if (second > 0) {
            // Integer division already truncates before Math.floor, so 5400 seconds yields hour 1
            // and is shown as "1 hour", not an hour and a half.
            int minute = (int) Math.floor(second / 60);
            int hour = (int) Math.floor(second / (60 * 60));
            int value = second;
            int unit = R.string.time_unit_second;
            if (hour >= 1) {
                value = hour;
                unit = R.string.time_unit_hour;
            } else if (minute >= 1) {
                value = minute;
                unit = R.string.time_unit_minute;
            }
            text = String.format("%d %s", value, getString(unit));
        } else {
            text = getString(R.string.none);
        }
        return text;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("LifeCycle", String.format("%s --> onAttach", LOG_TAG));

        // Checks the listener interface explicitly so the error message is clear. The later cast
        // to DeviceActivity throws ClassCastException for any other activity type.
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }

        mActivity = (DeviceActivity) context;
        mActivityListener = (FragmentInteractionListener) context;

        mAppSharedPreferences = new AppSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("LifeCycle", String.format("%s --> onCreate", LOG_TAG));

        // Needed so that onCreateOptionsMenu runs and adds the refresh action.
        setHasOptionsMenu(true);
    }

    /**
     * The lists and adapters are rebuilt every time the view is recreated, so selections come back
     * only through the next refresh.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LifeCycle", String.format("%s --> onCreateView", LOG_TAG));

        // Runs here, not in onAttach, so that the activity's processing-screen view is looked up
        // once the activity layout exists.
        initUiModule();

        View view = inflater.inflate(R.layout.fragment_device_configuration, container, false);

        // Listed as low, medium and high with the values "250", "100" and "20". The failure path
        // selects "100" as the default.
        mMotionSensitivityList = new ArrayList<Bundle>() {{
            Bundle low = new Bundle();
            low.putString("value", "250");
            low.putString("text", getString(R.string.opt_motion_sensitivity_low));

            Bundle medium = new Bundle();
            medium.putString("value", "100");
            medium.putString("text", getString(R.string.opt_motion_sensitivity_medium));

            Bundle high = new Bundle();
            high.putString("value", "20");
            high.putString("text", getString(R.string.opt_motion_sensitivity_high));

            add(low);
            add(medium);
            add(high);

        }};
        // Five ways to split four photos between before and after the event, from "0:4" to "4:0".
        // The apply button parses the chosen value back with parseSnapshotRuleValue.
        mSnapshotRuleList = new ArrayList<Bundle>() {{
            Bundle b0a4 = new Bundle();
            b0a4.putString("value", createSnapshotRuleValue(0, 4));
            b0a4.putString("text", createSnapshotRuleText(b0a4.getString("value")));

            Bundle b1a3 = new Bundle();
            b1a3.putString("value", createSnapshotRuleValue(1, 3));
            b1a3.putString("text", createSnapshotRuleText(b1a3.getString("value")));

            Bundle b2a2 = new Bundle();
            b2a2.putString("value", createSnapshotRuleValue(2, 2));
            b2a2.putString("text", createSnapshotRuleText(b2a2.getString("value")));

            Bundle b3a1 = new Bundle();
            b3a1.putString("value", createSnapshotRuleValue(3, 1));
            b3a1.putString("text", createSnapshotRuleText(b3a1.getString("value")));

            Bundle b4a0 = new Bundle();
            b4a0.putString("value", createSnapshotRuleValue(4, 0));
            b4a0.putString("text", createSnapshotRuleText(b4a0.getString("value")));

            add(b0a4);
            add(b1a3);
            add(b2a2);
            add(b3a1);
            add(b4a0);

        }};
        // Upload intervals in seconds, labelled by getTimeText as 30 seconds, 10 minutes and 1
        // hour.
        mIntervalList = new ArrayList<Bundle>() {{
            Bundle second30 = new Bundle();
            second30.putString("value", String.valueOf(30));
            second30.putString("text", getTimeText(30));

            Bundle second600 = new Bundle();
            second600.putString("value", String.valueOf(600));
            second600.putString("text", getTimeText(600));

            Bundle second3600 = new Bundle();
            second3600.putString("value", String.valueOf(3600));
            second3600.putString("text", getTimeText(3600));

            add(second30);
            add(second600);
            add(second3600);

        }};
        // Brightness values "50", "100" and "200" for low, medium and high. The failure path
        // selects "200".
        mLightingBrightnessList = new ArrayList<Bundle>() {{
            Bundle low = new Bundle();
            low.putString("value", "50");
            low.putString("text", getString(R.string.opt_lighting_brightness_low));

            Bundle medium = new Bundle();
            medium.putString("value", "100");
            medium.putString("text", getString(R.string.opt_lighting_brightness_medium));

            Bundle high = new Bundle();
            high.putString("value", "200");
            high.putString("text", getString(R.string.opt_lighting_brightness_high));

            add(low);
            add(medium);
            add(high);

        }};
        // Event lighting durations in seconds. The 0 entry is labelled with the "none" string by
        // getTimeText.
        mEventLightingTimeList = new ArrayList<Bundle>() {{
            Bundle second0 = new Bundle();
            second0.putString("value", String.valueOf(0));
            second0.putString("text", getTimeText(0));

            Bundle second10 = new Bundle();
            second10.putString("value", String.valueOf(10));
            second10.putString("text", getTimeText(10));

            Bundle second30 = new Bundle();
            second30.putString("value", String.valueOf(30));
            second30.putString("text", getTimeText(30));

            Bundle second60 = new Bundle();
            second60.putString("value", String.valueOf(60));
            second60.putString("text", getTimeText(60));

            add(second0);
            add(second10);
            add(second30);
            add(second60);

        }};
        // Codes "0" to "3" stand for none, mirror, flip, and mirror plus flip, as the label
        // resources name them.
        mImageRotationList = new ArrayList<Bundle>() {{
            Bundle none = new Bundle();
            none.putString("value", "0");
            none.putString("text", getString(R.string.opt_image_rotation_none));

            Bundle mirror = new Bundle();
            mirror.putString("value", "1");
            mirror.putString("text", getString(R.string.opt_image_rotation_mirror));

            Bundle flip = new Bundle();
            flip.putString("value", "2");
            flip.putString("text", getString(R.string.opt_image_rotation_flip));

            Bundle mirror_flip = new Bundle();
            mirror_flip.putString("value", "3");
            mirror_flip.putString("text", getString(R.string.opt_image_rotation_mirror_flip));

            add(none);
            add(mirror);
            add(flip);
            add(mirror_flip);

        }};
        // Two image frequency options, "50" and "60".
        mImageFrequencyList = new ArrayList<Bundle>() {{
            Bundle f50 = new Bundle();
            f50.putString("value", "50");
            f50.putString("text", getString(R.string.opt_image_frequency_50));

            Bundle f60 = new Bundle();
            f60.putString("value", "60");
            f60.putString("text", getString(R.string.opt_image_frequency_60));

            add(f50);
            add(f60);

        }};

        mDeviceName_Et = (EditText) view.findViewById(R.id.et_device_name);
        // Shows the action bar title until getDeviceConfig overwrites both the title and this
        // field with the cloud name.
        mDeviceName_Et.setText(mActivity.getSupportActionBar().getTitle());

        // Builds the mode spinner for firmware 1, with values "1" and "2", and sets mFwNumber to
        // 1. getDeviceConfig then compares the device's firmware against this value.
        initSnapshotModeSpinner(view, 1);

        mMotionSensitivity_Sp = (Spinner) view.findViewById(R.id.sp_motion_sensitivity);
        mMotionSensitivity_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mMotionSensitivityList));

        mSnapshotRule_Sp = (Spinner) view.findViewById(R.id.sp_snapshot_rule);
        mSnapshotRule_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mSnapshotRuleList));

        mInterval_Sp = (Spinner) view.findViewById(R.id.sp_interval);
        mInterval_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mIntervalList));

        mLightingBrightness_Sp = (Spinner) view.findViewById(R.id.sp_lighting_brightness);
        mLightingBrightness_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mLightingBrightnessList));

        mEventLightingTime_Sp = (Spinner) view.findViewById(R.id.sp_event_lighting_time);
        mEventLightingTime_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mEventLightingTimeList));

        mLightingSchedule_Sw = (Switch) view.findViewById(R.id.sw_lighting_schedule);
        // The listener is attached before the grid field is assigned. That works because the
        // listener runs only on later check changes, such as the user's tap or getDeviceConfig's
        // setChecked.
        mLightingSchedule_Sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Shows the hour grid whenever the switch is on and hides it when off.
                mLightingSchedule_Gv.setVisibility(checked ? View.VISIBLE : View.GONE);
                // Reads mDevice, so the switch depends on refresh having stored a device. Serials
                // that AppConfig does not support cannot stay switched on.
                if (checked && !AppConfig.isSupportLightingSchedule(mDevice.sn)) {
                    // toggle() turns the switch back off, which re-enters this listener with
                    // checked false and hides the grid. The explicit hide just below repeats that
                    // step.
                    compoundButton.toggle();
                    mLightingSchedule_Gv.setVisibility(View.GONE);
                    mToast.show("This device does not support this feature.\nPlease contact the vendor for updates.");
                }
            }
        });
        // Uses the fragment's own layout inflater for the grid cells.
        mLightingScheduleGridAdapter = new LightingScheduleGridAdapter(savedInstanceState);
        mLightingSchedule_Gv = (GridView) view.findViewById(R.id.gv_lighting_schedule_list);
        mLightingSchedule_Gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped hour between selected and unselected and redraws the grid.
                mLightingScheduleGridAdapter.toggleSelected((LightingSchedule) mLightingScheduleGridAdapter.getItem(position));
            }
        });
        mLightingSchedule_Gv.setAdapter(mLightingScheduleGridAdapter);
        // One cell per hour of the day, 0 to 23. Loaded schedules address cells by this index.
        List<LightingSchedule> lightingScheduleList = new ArrayList<>();
        for (int i=0; i<24; i++)
            lightingScheduleList.add(new LightingSchedule(i));
        // setData stores this list object itself, without a copy, so the adapter and this list are
        // the same object.
        mLightingScheduleGridAdapter.setData(lightingScheduleList);

        mImageRotation_Sp = (Spinner) view.findViewById(R.id.sp_image_rotation);
        mImageRotation_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mImageRotationList));

        mImageFrequency_Sp = (Spinner) view.findViewById(R.id.sp_image_frequency);
        mImageFrequency_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mImageFrequencyList));

        Button apply_Btn = (Button) view.findViewById(R.id.btn_apply);
        // Reads every control as it currently stands and turns it into one editDevice call.
        apply_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mDeviceName_Et.getText().toString();

                // Each spinner position indexes its own list, so the mode value here is "1"/"2" or
                // "3"/"4" depending on the current mFwNumber.
                String captureMode = mSnapshotModeList.get(mSnapshotMode_Sp.getSelectedItemPosition()).getString("value");
                String motionSensitivity = mMotionSensitivityList.get(mMotionSensitivity_Sp.getSelectedItemPosition()).getString("value");
                String snapshotRule = mSnapshotRuleList.get(mSnapshotRule_Sp.getSelectedItemPosition()).getString("value");
                String intervalTime = mIntervalList.get(mInterval_Sp.getSelectedItemPosition()).getString("value");
                String eventLightingBrightness = mLightingBrightnessList.get(mLightingBrightness_Sp.getSelectedItemPosition()).getString("value");
                String eventLightingTime = mEventLightingTimeList.get(mEventLightingTime_Sp.getSelectedItemPosition()).getString("value");
                String imageRotation = mImageRotationList.get(mImageRotation_Sp.getSelectedItemPosition()).getString("value");
                String imageFrequency = mImageFrequencyList.get(mImageFrequency_Sp.getSelectedItemPosition()).getString("value");

                String uploadFile = null;
                String motionSensitivitySet = null;
                String photoBSet = null;
                String photoASet = null;
                String photoGSet = null;

                // Modes "1" and "3" are event modes and send the motion sensitivity and the snapshot
                // rule (its counts times the photo gap PHOTO_G_SET, as read back). Modes "2" and
                // "4" are interval modes and send the interval as uploadFile. Every parameter left
                // null goes to editDevice as null.
                if (captureMode.equals("1") || captureMode.equals("3")) {
                    motionSensitivitySet = motionSensitivity;
                    Map<String, Integer> snapshotRuleValue = parseSnapshotRuleValue(snapshotRule);
                    // The rule's counts are multiplied by the photo gap. For example, if
                    // PHOTO_G_SET were 2, a rule of "1:3" would send B "2" and A "6".
                    // getDeviceConfig divides by the gap to get the counts back.
                    photoBSet = String.valueOf(snapshotRuleValue.get("B") * Cloud.DeviceConfiguration.PHOTO_G_SET);
                    photoASet = String.valueOf(snapshotRuleValue.get("A") * Cloud.DeviceConfiguration.PHOTO_G_SET);
                    photoGSet = String.valueOf(Cloud.DeviceConfiguration.PHOTO_G_SET);
                } else if (captureMode.equals("2") || captureMode.equals("4")) {
                    uploadFile = intervalTime;
                }

                // The schedule is sent as an empty string, not null, when the switch is off or no
                // hour is selected.
                String lightingScheduleValues = "";
                if (mLightingSchedule_Sw.isChecked()) {
                    for (LightingSchedule lightingSchedule : mLightingScheduleGridAdapter.getData()) {
                        if (lightingSchedule.selected) {
                            // Joins the selected hours with commas in grid order, so hours 6, 7
                            // and 18 give "6,7,18". Hour 0 as the first entry gives "0", which is
                            // not empty, so later hours still get their leading comma.
                            lightingScheduleValues += TextUtils.isEmpty(lightingScheduleValues) ? lightingSchedule.value : String.format(",%d", lightingSchedule.value);
                        }
                    }
                }


                String timezone = null;

                // The arguments are positional and must follow editDevice's parameter order.
                // Heartbeat and device-info settings are passed as null here.
                editDevice(
                        name,
                        mDevice.sn,
                        null,
                        null,
                        uploadFile,
                        captureMode,
                        eventLightingTime,
                        lightingScheduleValues,
                        eventLightingBrightness,
                        imageRotation,
                        motionSensitivitySet,
                        imageFrequency,
                        photoBSet,
                        photoASet,
                        photoGSet,
                        timezone
                );
            }
        });

        return view;
    }

    /**
     * Marks the point after which visibility changes may trigger a refresh.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("LifeCycle", String.format("%s --> onActivityCreated", LOG_TAG));

        mIsActivityCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("LifeCycle", String.format("%s --> onStart", LOG_TAG));
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("LifeCycle", String.format("%s --> onResume", LOG_TAG));

        // Loads only when the fragment is both hinted visible and past onActivityCreated, so a
        // fragment hidden behind another page does not query the cloud on resume.
        if (isUserVisible()) {
            onUserVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("LifeCycle", String.format("%s --> onPause", LOG_TAG));

        // Mirrors onResume. onUserInvisible currently does nothing.
        if (isUserVisible()) {
            onUserInvisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("LifeCycle", String.format("%s --> onStop", LOG_TAG));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("LifeCycle", String.format("%s --> onDestroyView", LOG_TAG));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("LifeCycle", String.format("%s --> onDestroy", LOG_TAG));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("LifeCycle", String.format("%s --> onDetach", LOG_TAG));

        // refresh checks for null, so a late refresh after detach skips the incomplete-device
        // callback.
        mActivityListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu provides action_refresh, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.fragment_device_configuration_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Only the refresh action is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * The hint can arrive before the activity exists. Such early calls are ignored, and onResume
     * performs the first load instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (mIsActivityCreated) {
            if (isVisibleToUser) {
                onUserVisible();
            } else {
                onUserInvisible();
            }
        }
    }

    /**
     * True only when the visibility hint is set and onActivityCreated has run.
     */
    private boolean isUserVisible() {
        return getUserVisibleHint() && mIsActivityCreated;
    }

    /**
     * Every time the fragment becomes visible, the settings are reloaded from the cloud.
     */
    private void onUserVisible() {
        refresh();
    }

    private void onUserInvisible() {
    }

    /**
     * Without a device or with an empty serial, no request is made and the host activity is told
     * the device is incomplete instead.
     */
    private void refresh() {
        mDevice = mActivity.getDevice();
        if (mDevice != null && !TextUtils.isEmpty(mDevice.sn)) {
            getDeviceConfig(mDevice.sn);
        } else {
            if (mActivityListener != null)
                mActivityListener.onDeviceIsIncomplete();
        }
    }

    /**
     * Stores the firmware number and rebuilds the capture-mode list, using "3"/"4" for firmware 2
     * or higher and "1"/"2" otherwise. The views and the selection listener are set up only on the
     * first call, so later calls can pass getView(). Replacing the adapter also resets the
     * spinner's selection.
     */
    private void initSnapshotModeSpinner(View rootView, int fwNumber) {
        mFwNumber = fwNumber;

        if (mMotionSensitivity_Llyt == null)
            mMotionSensitivity_Llyt = (LinearLayout) rootView.findViewById(R.id.llyt_motion_sensitivity);
        if (mSnapshotRule_Llyt == null)
            mSnapshotRule_Llyt = (LinearLayout) rootView.findViewById(R.id.llyt_snapshot_rule);
        if (mInterval_Llyt == null)
            mInterval_Llyt = (LinearLayout) rootView.findViewById(R.id.llyt_interval);

        if (mSnapshotMode_Sp == null) {
            mSnapshotMode_Sp = (Spinner) rootView.findViewById(R.id.sp_snapshot_mode);
            mSnapshotMode_Sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Interval modes "2" and "4" show the interval row and hide the
                    // motion-sensitivity row. Every other value shows motion sensitivity instead.
                    if (mSnapshotModeList.get(position).getString("value").equals("2") || mSnapshotModeList.get(position).getString("value").equals("4")) {
                        mMotionSensitivity_Llyt.setVisibility(View.GONE);
                        mInterval_Llyt.setVisibility(View.VISIBLE);
                    } else {
                        mMotionSensitivity_Llyt.setVisibility(View.VISIBLE);
                        mInterval_Llyt.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // The labels are the same for both firmware groups; only the values sent to the device
        // differ.
        if (mFwNumber >= 2) {
            mSnapshotModeList = new ArrayList<Bundle>() {
                {
                    Bundle event = new Bundle();
                    event.putString("value", "3");
                    event.putString("text", getString(R.string.opt_snapshot_mode_event));

                    Bundle interval = new Bundle();
                    interval.putString("value", "4");
                    interval.putString("text", getString(R.string.opt_snapshot_mode_interval));

                    add(event);
                    add(interval);
                }
            };
        } else {
            mSnapshotModeList = new ArrayList<Bundle>() {
                {
                    Bundle event = new Bundle();
                    event.putString("value", "1");
                    event.putString("text", getString(R.string.opt_snapshot_mode_event));

                    Bundle interval = new Bundle();
                    interval.putString("value", "2");
                    interval.putString("text", getString(R.string.opt_snapshot_mode_interval));

                    add(event);
                    add(interval);
                }
            };
        }

        // Must come after the list is replaced, because the selection listener and the apply
        // button index mSnapshotModeList by spinner position.
        mSnapshotMode_Sp.setAdapter(UiCommon.createSpinnerAdapter(mActivity, mSnapshotModeList));
    }

    /**
     * Shows the processing screen and asks the cloud for the whole device list, not one device.
     * The callback looks for the entry whose serial equals deviceSn and sets every control from
     * it. If the request fails, needs a relogin or finds no match, every control falls back to its
     * default. In all cases it shows the message and hides the processing screen.
     */
    private Future<Response<JsonObject>> getDeviceConfig(final String deviceSn) {
        mProcessingScreen.show();

        return Cloud.getDeviceListAsync(
                new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // Fallback values used only when loading fails: motion sensitivity "100",
                        // interval "30 seconds" and brightness "200".
                        String motionSensitivityPref = "100";
                        String intervalPref = "30";
                        String lightingBrightnessPref = "200";

                        // Starts as the generic failure text. It is replaced by the server's
                        // message once a response arrives and cleared when the device is found.
                        String resMessage = getString(R.string.api_err_msg_get_device_config_fail);
                        boolean getDeviceConfigSuccess = false;

                        if (e == null) {
                            Log.d(LOG_TAG, String.format("resResult: %s", response.getResult()));

                            JsonObject resResult = response.getResult();
                            resMessage = Cloud.getMessage(resResult);

                            // When a relogin is triggered, no parsing is done and the success flag
                            // stays false, so the defaults below are applied.
                            if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                                if (Cloud.isSuccess(resResult)) {
                                    JsonObject resOthers = Cloud.getOthers(resResult);
                                    if (resOthers != null) {
                                        // Each value in the "others" object is parsed as one
                                        // device. The keys are not used; only the serial decides
                                        // the match.
                                        for (Map.Entry<String, JsonElement> deviceElementEntry : resOthers.entrySet()) {
                                            JsonObject deviceObj = deviceElementEntry.getValue().getAsJsonObject();
                                            Device device = new Device(deviceObj);
                                            if (deviceSn.equals(device.sn)) {
                                                String deviceName = device.name;
                                                mActivity.getSupportActionBar().setTitle(deviceName);

                                                int fwNumber = device.getFwNumber();
                                                // A firmware change rebuilds the mode list before
                                                // its selection is restored, so the "1"/"2" or
                                                // "3"/"4" values match what the device reports.
                                                if (mFwNumber != fwNumber) {
                                                    initSnapshotModeSpinner(getView(), fwNumber);
                                                }

                                                mDeviceName_Et.setText(deviceName);

                                                // Each spinner below uses the same search. It
                                                // selects the entry whose value equals the device's
                                                // value and stops. Otherwise it remembers the entry
                                                // equal to the cloud default and selects that once
                                                // the last entry is reached. For example, a mode the
                                                // list lacks falls back to the default, and if
                                                // neither is found the spinner keeps its current
                                                // position.
                                                int defaultSelectedIndex = -1;
                                                for (Bundle bundle : mSnapshotModeList) {
                                                    String value = bundle.getString("value");
                                                    // The parsed numbers are not kept; a non-numeric
                                                    // value only prints a stack trace. The match below
                                                    // is plain string equality.
                                                    try {
                                                        Integer.parseInt(value);
                                                        Integer.parseInt(device.captureModeSet);
                                                    } catch (NumberFormatException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    if (value.equals(device.captureModeSet)) {
                                                        mSnapshotMode_Sp.setSelection(mSnapshotModeList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf((mFwNumber >= 2) ? Cloud.DeviceConfiguration.CAPTURE_MODE_SET2 : Cloud.DeviceConfiguration.CAPTURE_MODE_SET))) {
                                                        defaultSelectedIndex = mSnapshotModeList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mSnapshotModeList.indexOf(bundle) == mSnapshotModeList.size() - 1) {
                                                        mSnapshotMode_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mMotionSensitivityList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.motionSensitivitySet)) {
                                                        mMotionSensitivity_Sp.setSelection(mMotionSensitivityList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.MOTION_SENSITIVITY_SET))) {
                                                        defaultSelectedIndex = mMotionSensitivityList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mMotionSensitivityList.indexOf(bundle) == mMotionSensitivityList.size() - 1) {
                                                        mMotionSensitivity_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // The snapshot rule is restored only for firmware 2
                                                // or higher. For older firmware, the rule spinner
                                                // keeps its position.
                                                if (mFwNumber >= 2) {
                                                    int photoBSet = -1;
                                                    int photoASet = -1;
                                                    int photoGSet = -1;
                                                    // A failed parse leaves that value, and every value
                                                    // after it, at -1, which makes the range check below
                                                    // skip the restore.
                                                    try {
                                                        photoBSet = Integer.parseInt(device.photoBSet);
                                                        photoASet = Integer.parseInt(device.photoASet);
                                                        photoGSet = Integer.parseInt(device.photoGSet);
                                                    } catch (NumberFormatException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    defaultSelectedIndex = -1;
                                                    // Requires a positive gap, so the division cannot be
                                                    // by zero.
                                                    if (photoBSet >= 0 && photoASet >= 0 && photoGSet > 0) {
                                                        int before = 0;
                                                        int after = 0;
                                                        if (photoBSet > 0) {
                                                            // Integer division turns photo counts back into a
                                                            // rule. For example, B=6, A=2 and gap 2 give "3:1".
                                                            // A value that is not a multiple of the gap is
                                                            // truncated, so B=5 with gap 2 gives before=2.
                                                            before = photoBSet / photoGSet;
                                                        }
                                                        if (photoASet > 0) {
                                                            after = photoASet / photoGSet;
                                                        }

                                                        for (Bundle bundle : mSnapshotRuleList) {
                                                            String value = bundle.getString("value");
                                                            if (value.equals(createSnapshotRuleValue(before, after))) {
                                                                defaultSelectedIndex = mSnapshotRuleList.indexOf(bundle);
                                                                mSnapshotRule_Sp.setSelection(defaultSelectedIndex);
                                                                break;
                                                            } else {
                                                                // Fall back to the default snapshot rule
                                                                int defaultPhotoBSet = Cloud.DeviceConfiguration.PHOTO_B_SET;
                                                                int defaultPhotoASet = Cloud.DeviceConfiguration.PHOTO_A_SET;
                                                                int defaultPhotoGSet = Cloud.DeviceConfiguration.PHOTO_G_SET;
                                                                // The default rule is derived from the default
                                                                // constants in the same way as the device's rule,
                                                                // then compared as a "before:after" string.
                                                                if (defaultPhotoBSet >= 0 && defaultPhotoASet >= 0 && defaultPhotoGSet > 0) {
                                                                    int defaultBefore = 0;
                                                                    int defaultAfter = 0;
                                                                    if (defaultPhotoBSet > 0) {
                                                                        defaultBefore = defaultPhotoBSet / defaultPhotoGSet;
                                                                    }
                                                                    if (defaultPhotoASet > 0) {
                                                                        defaultAfter = defaultPhotoASet / defaultPhotoGSet;
                                                                    }

                                                                    if (value.equals(createSnapshotRuleValue(defaultBefore, defaultAfter))) {
                                                                        defaultSelectedIndex = mSnapshotRuleList.indexOf(bundle);
                                                                    }
                                                                }
                                                            }

                                                            // Applies the remembered default only on reaching
                                                            // the last rule, and only when no exact match
                                                            // stopped the loop earlier.
                                                            if (defaultSelectedIndex >= 0 && mSnapshotRuleList.indexOf(bundle) == mSnapshotRuleList.size() - 1) {
                                                                mSnapshotRule_Sp.setSelection(defaultSelectedIndex);
                                                            }
                                                        }
                                                    }
                                                }

                                                // The interval uses the same search, matching the
                                                // device's upload time setting.
                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mIntervalList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.uploadFileTimeSet)) {
                                                        mInterval_Sp.setSelection(mIntervalList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.UPLOAD_FILE_TIME_SET))) {
                                                        defaultSelectedIndex = mIntervalList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mIntervalList.indexOf(bundle) == mIntervalList.size() - 1) {
                                                        mInterval_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // The brightness spinner uses the same search.
                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mLightingBrightnessList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.lightingTimeBrightnessSet)) {
                                                        mLightingBrightness_Sp.setSelection(mLightingBrightnessList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.LIGHTING_TIME_BRIGHTNESS_SET))) {
                                                        defaultSelectedIndex = mLightingBrightnessList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mLightingBrightnessList.indexOf(bundle) == mLightingBrightnessList.size() - 1) {
                                                        mLightingBrightness_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // The event lighting time spinner uses the same
                                                // search.
                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mEventLightingTimeList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.eventLightingTimeSet)) {
                                                        mEventLightingTime_Sp.setSelection(mEventLightingTimeList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.EVENT_LIGHTING_TIME_SET))) {
                                                        defaultSelectedIndex = mEventLightingTimeList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mEventLightingTimeList.indexOf(bundle) == mEventLightingTimeList.size() - 1) {
                                                        mEventLightingTime_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // Clears every hour without redrawing; the single
                                                // notify after the loop redraws them all.
                                                mLightingScheduleGridAdapter.resetSelected(false);
                                                Set<Map.Entry<String, JsonElement>> lightingScheduleEntrySet = device.eventLightingActiveTimeSet.entrySet();
                                                // Each value in the schedule object is taken as an
                                                // hour index into the grid. Out-of-range hours make
                                                // getItem return null, and non-integer values fail;
                                                // both end in the catch and are skipped.
                                                for (Map.Entry<String, JsonElement> lightingScheduleEntry : lightingScheduleEntrySet) {
                                                    try {
                                                        LightingSchedule lightingSchedule = (LightingSchedule) mLightingScheduleGridAdapter.getItem(lightingScheduleEntry.getValue().getAsInt());
                                                        lightingSchedule.selected = true;
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                                mLightingScheduleGridAdapter.notifyDataChanged();
                                                // The switch is on only for a supported serial with
                                                // at least one schedule entry. Skipped entries still
                                                // count toward that. Setting the switch fires its
                                                // listener, which shows or hides the grid.
                                                mLightingSchedule_Sw.setChecked(AppConfig.isSupportLightingSchedule(deviceSn) ? lightingScheduleEntrySet.size() > 0 : false);

                                                // The image rotation spinner uses the same search.
                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mImageRotationList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.imageRotationSet)) {
                                                        mImageRotation_Sp.setSelection(mImageRotationList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.IMAGE_ROTATION_SET))) {
                                                        defaultSelectedIndex = mImageRotationList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mImageRotationList.indexOf(bundle) == mImageRotationList.size() - 1) {
                                                        mImageRotation_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // The image frequency spinner uses the same search.
                                                defaultSelectedIndex = -1;
                                                for (Bundle bundle : mImageFrequencyList) {
                                                    String value = bundle.getString("value");
                                                    if (value.equals(device.frequencySet)) {
                                                        mImageFrequency_Sp.setSelection(mImageFrequencyList.indexOf(bundle));
                                                        break;
                                                    } else if (value.equals(String.valueOf(Cloud.DeviceConfiguration.FREQUENCY_SET))) {
                                                        defaultSelectedIndex = mImageFrequencyList.indexOf(bundle);
                                                    }

                                                    if (defaultSelectedIndex >= 0 && mImageFrequencyList.indexOf(bundle) == mImageFrequencyList.size() - 1) {
                                                        mImageFrequency_Sp.setSelection(defaultSelectedIndex);
                                                    }
                                                }

                                                // A blank message marks success, and the break stops
                                                // the scan at the first matching device.
                                                resMessage = "";
                                                getDeviceConfigSuccess = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            e.printStackTrace();
                        }

                        // Runs on network errors, relogin, failure responses and when the serial
                        // is not in the list. The name field and title keep whatever they showed
                        // before.
                        if (!getDeviceConfigSuccess) {
                            for (Bundle bundle : mSnapshotModeList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf((mFwNumber >= 2) ? Cloud.DeviceConfiguration.CAPTURE_MODE_SET2 : Cloud.DeviceConfiguration.CAPTURE_MODE_SET))) {
                                    mSnapshotMode_Sp.setSelection(mSnapshotModeList.indexOf(bundle));
                                    break;
                                }
                            }

                            for (Bundle bundle : mMotionSensitivityList) {
                                String value = bundle.getString("value");
                                if (value.equals(motionSensitivityPref)) {
                                    mMotionSensitivity_Sp.setSelection(mMotionSensitivityList.indexOf(bundle));
                                    break;
                                }
                            }

                            // Unlike the success path, the default rule is selected here for every
                            // firmware number.
                            for (Bundle bundle : mSnapshotRuleList) {
                                String value = bundle.getString("value");
                                int photoBSet = Cloud.DeviceConfiguration.PHOTO_B_SET;
                                int photoASet = Cloud.DeviceConfiguration.PHOTO_A_SET;
                                int photoGSet = Cloud.DeviceConfiguration.PHOTO_G_SET;
                                if (photoBSet >= 0 && photoASet >= 0 && photoGSet > 0) {
                                    int before = 0;
                                    int after = 0;
                                    if (photoBSet > 0) {
                                        before = photoBSet / photoGSet;
                                    }
                                    if (photoASet > 0) {
                                        after = photoASet / photoGSet;
                                    }

                                    if (value.equals(createSnapshotRuleValue(before, after))) {
                                        mSnapshotRule_Sp.setSelection(mSnapshotRuleList.indexOf(bundle));
                                        break;
                                    }
                                }
                            }

                            for (Bundle bundle : mIntervalList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf(intervalPref))) {
                                    mInterval_Sp.setSelection(mIntervalList.indexOf(bundle));
                                    break;
                                }
                            }

                            for (Bundle bundle : mLightingBrightnessList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf(lightingBrightnessPref))) {
                                    mLightingBrightness_Sp.setSelection(mLightingBrightnessList.indexOf(bundle));
                                    break;
                                }
                            }

                            for (Bundle bundle : mEventLightingTimeList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf(Cloud.DeviceConfiguration.EVENT_LIGHTING_TIME_SET))) {
                                    mEventLightingTime_Sp.setSelection(mEventLightingTimeList.indexOf(bundle));
                                    break;
                                }
                            }
                            // Turning the switch off hides the grid through its listener, and
                            // every hour is unselected and redrawn.
                            mLightingSchedule_Sw.setChecked(false);
                            mLightingScheduleGridAdapter.resetSelected();

                            for (Bundle bundle : mImageRotationList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf(Cloud.DeviceConfiguration.IMAGE_ROTATION_SET))) {
                                    mImageRotation_Sp.setSelection(mImageRotationList.indexOf(bundle));
                                    break;
                                }
                            }

                            for (Bundle bundle : mImageFrequencyList) {
                                String value = bundle.getString("value");
                                if (value.equals(String.valueOf(Cloud.DeviceConfiguration.FREQUENCY_SET))) {
                                    mImageFrequency_Sp.setSelection(mImageFrequencyList.indexOf(bundle));
                                    break;
                                }
                            }
                        }

                        // Runs on every path, which is also what ends the processing screen that
                        // getDeviceConfig showed.
                        mToast.show(resMessage);
                        mProcessingScreen.hide();
                    }
                },
                mActivity
        );
    }

    /**
     * Shows the processing screen, hides the soft keyboard and sends every setting in one cloud
     * edit call. null parameters are passed through unchanged. The processing screen is not hidden
     * here, because the reload started on completion shows it again and hides it when done.
     */
    private Future<Response<JsonObject>> editDevice(
            final String name,
            final String sn,
            String heartbeatTimeSet,
            String deviceInfoTimeSet,
            String uploadFileTimeSet,
            String captureModeSet,
            String eventLightingTimeSet,
            String eventLightingActiveTimeSet,
            String eventLightingBrightnessSet,
            String imageRotation,
            String motionSensitivitySet,
            String frequency,
            String photoBSet,
            String photoASet,
            String photoGSet,
            String timezone
    ) {
        mProcessingScreen.show();
        mSoftKeyboard.hide();

        return Cloud.editDeviceAsync(
                name,
                sn,
                heartbeatTimeSet,
                deviceInfoTimeSet,
                uploadFileTimeSet,
                captureModeSet,
                eventLightingTimeSet,
                eventLightingActiveTimeSet,
                eventLightingBrightnessSet,
                imageRotation,
                motionSensitivitySet,
                frequency,
                photoBSet,
                photoASet,
                photoGSet,
                timezone,
                new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // Used as is only when the request itself fails. Otherwise the server's
                        // message replaces it and is cleared on success.
                        String resMessage = getString(R.string.api_err_msg_edit_device_fail);

                        if (e == null) {
                            Log.d(LOG_TAG, String.format("resResult: %s", response.getResult()));

                            JsonObject resResult = response.getResult();
                            resMessage = Cloud.getMessage(resResult);

                            if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                                if (Cloud.isSuccess(resResult)) {
                                    resMessage = "";
                                }
                            }
                        } else
                            e.printStackTrace();

                        mToast.show(resMessage);
                        // Reloads after success and failure alike, so the controls show what the
                        // cloud actually holds after the edit.
                        getDeviceConfig(sn);
                    }
                },
                mActivity
        );
    }

    /**
     * The host activity must implement this interface, as onAttach enforces. refresh calls it when
     * there is no device or its serial is empty.
     */
    public interface FragmentInteractionListener {
        void onDeviceIsIncomplete();
    }

    /**
     * One hour cell of the schedule grid. value is the hour, sent in the comma list, and selected
     * is flipped by taps and set while loading.
     */
    private class LightingSchedule {
        boolean selected = false;
        int value;
        String text;

        public LightingSchedule(int timeValue) {
            this.value = timeValue;
            // Zero-padded hour label, so 7 becomes "07:00".
            this.text = String.format("%02d:00", this.value);
        }
    }

    /**
     * Backs the 24-cell schedule grid. getItem bounds-checks positions, and getView colours each
     * cell by its selected flag.
     */
    private class LightingScheduleGridAdapter extends BaseAdapter {
        private List<LightingSchedule> mListData = new ArrayList<>();
        private LayoutInflater mLayoutInflator;

        /**
         * Uses the fragment's layout inflater, so the fragment must be attached when this is
         * constructed.
         */
        public LightingScheduleGridAdapter(Bundle savedInstanceState) {
            mLayoutInflator = getLayoutInflater(savedInstanceState);
        }

        public LightingScheduleGridAdapter(Context context) {
            mLayoutInflator = LayoutInflater.from(context);
        }

        public List<LightingSchedule> getData() {
            return mListData;
        }

        /**
         * Clears the current list first, so a list previously passed to setData is emptied too,
         * since the adapter holds that same object. It then installs a fresh empty list and
         * redraws.
         */
        public void clearData() {
            mListData.clear();
            setData(new ArrayList<LightingSchedule>());
        }

        public void setData(List<LightingSchedule> lightingScheduleList) {
            setData(lightingScheduleList, true);
        }

        /**
         * Keeps the caller's list object without copying it. Passing false lets several changes be
         * made before one redraw.
         */
        public void setData(List<LightingSchedule> lightingScheduleList, boolean notifyDataChanged) {
            mListData = lightingScheduleList;
            if (notifyDataChanged)
                notifyDataChanged();
        }

        public void notifyDataChanged() {
            notifyDataSetChanged();
        }

        /**
         * Mutates the cell object itself, so the change is seen by anyone holding the same list,
         * including the apply button.
         */
        public void toggleSelected(LightingSchedule lightingSchedule) {
            boolean selected = lightingSchedule.selected;
            lightingSchedule.selected = !selected;
            notifyDataChanged();
        }

        public void resetSelected() {
           resetSelected(true);
        }

        /**
         * The false form is used while loading so that one notify can follow all the new marks.
         */
        public void resetSelected(boolean notifyDataChanged) {
            for (LightingSchedule lightingSchedule : getData()) {
                lightingSchedule.selected = false;
            }
            if (notifyDataChanged)
                notifyDataChanged();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside 0 to count−1. The schedule loader relies on this, and the
            // resulting failure is caught and skipped.
            return (position >= 0 && position < getCount()) ? mListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the grid always holds the same hour order.
            return position;
        }

        /**
         * Reuses recycled cells through the ViewHolder tag. Both branches set the colour and the
         * strike-through flag, so a recycled cell never keeps the previous hour's look. Selected
         * hours are blue and plain; unselected hours are grey and struck through.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LightingSchedule lightingSchedule = (LightingSchedule) getItem(position);

            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.item_lighting_schedule_grid, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.lightingScheduleTime_Tv = (TextView) convertView.findViewById(R.id.tv_lighting_schedule_time);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TextView lightingScheduleTime_Tv = viewHolder.lightingScheduleTime_Tv;
            lightingScheduleTime_Tv.setText(lightingSchedule.text);
            if (lightingSchedule.selected) {
                lightingScheduleTime_Tv.setTextColor(ContextCompat.getColor(mActivity, R.color.md_light_blue_600));
                lightingScheduleTime_Tv.setPaintFlags(lightingScheduleTime_Tv.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                lightingScheduleTime_Tv.setTextColor(ContextCompat.getColor(mActivity, R.color.md_grey_500));
                lightingScheduleTime_Tv.setPaintFlags(lightingScheduleTime_Tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            return convertView;
        }

        /**
         * Caches the cell's text view in the view tag, so recycled cells skip the findViewById
         * lookup.
         */
        class ViewHolder {
            TextView lightingScheduleTime_Tv;
        }
    }

}
