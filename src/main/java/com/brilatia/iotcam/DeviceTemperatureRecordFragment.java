/*
 * Inflates the temperature-record layout inside a DeviceActivity, logs each lifecycle step and,
 * whenever it becomes visible, reads the device from the host and calls onDeviceIsIncomplete when
 * the device or its serial is missing. Visibility comes from two sources, the user-visible hint
 * and resume/pause, and both act only after onActivityCreated has set mIsActivityCreated. The host
 * must be a DeviceActivity implementing FragmentInteractionListener; other hosts make onAttach
 * throw.
 */
package com.brilatia.iotcam;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class DeviceTemperatureRecordFragment extends Fragment {

    // Constants
    private final String LOG_TAG = getClass().getSimpleName();

    // Interface vars
    private FragmentInteractionListener mActivityListener;

    // Instance vars
    private boolean mIsActivityCreated = false;
    private DeviceActivity mActivity;
    private AppSharedPreferences mAppSharedPreferences;

    private Device mDevice;


    public DeviceTemperatureRecordFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; the device comes from the host activity and not from a bundle.
     */
    public static DeviceTemperatureRecordFragment newInstance() {
        DeviceTemperatureRecordFragment fragment = new DeviceTemperatureRecordFragment();

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("LifeCycle", String.format("%s --> onAttach", LOG_TAG));

        // Only the listener check is explicit; the cast to DeviceActivity throws
        // ClassCastException for any other listener host.
        if (context instanceof FragmentInteractionListener) {
            mActivity = (DeviceActivity) context;
            mActivityListener = (FragmentInteractionListener) context;

            mAppSharedPreferences = new AppSharedPreferences(context);

        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LifeCycle", String.format("%s --> onCreate", LOG_TAG));

        // Keeps the fragment out of the options menu.
        setHasOptionsMenu(false);   // Default is false
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LifeCycle", String.format("%s --> onCreateView", LOG_TAG));

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_temperature_record, container, false);

        return view;
    }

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

        // Resume counts as becoming visible only when the visible hint is also set.
        if (isUserVisible()) {
            onUserVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("LifeCycle", String.format("%s --> onPause", LOG_TAG));

        // Pause counts as becoming invisible only when the visible hint is also set.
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

        // onUserVisible skips the callback once this is null; mActivity is kept.
        mActivityListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Has no items of its own; every id falls through to the default handling.
        boolean result = false;

        switch (item.getItemId()) {
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before onActivityCreated the hint is only stored, and onResume applies it later through
        // isUserVisible.
        if (mIsActivityCreated) {
            if (isVisibleToUser) {
                onUserVisible();

            } else {
                onUserInvisible();
            }
        }
    }


    /**
     * True only when the hint is set and the activity is created, e.g. a hint of true before
     * onActivityCreated still gives false.
     */
    private boolean isUserVisible() {
        return getUserVisibleHint() && mIsActivityCreated;
    }

    /**
     * Re-reads the device from the host on every visit instead of keeping an earlier copy; a null
     * device or an empty serial calls onDeviceIsIncomplete on the host.
     */
    private void onUserVisible() {
        mDevice = mActivity.getDevice();

        // Request "complete" Device object from the parent Activity
        if (mDevice == null || TextUtils.isEmpty(mDevice.sn)) {
            if (mActivityListener != null) {
                mActivityListener.onDeviceIsIncomplete();
            }
        }
    }

    /**
     * Does nothing; it pairs with onUserVisible and is reached from onPause and from a false hint.
     */
    private void onUserInvisible() {

    }


    /**
     * The host implements this; onDeviceIsIncomplete is called when the host's device is null or
     * has no serial.
     */
    public interface FragmentInteractionListener {

        void onDeviceIsIncomplete();

    }
}
