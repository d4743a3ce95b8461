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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceHumidityRecordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceHumidityRecordFragment extends Fragment {
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Gates the visibility callbacks. setUserVisibleHint can be called before the host activity is
     * created, when the device cannot yet be read.
     */
    private boolean mIsActivityCreated = false;

    private AppSharedPreferences mAppSharedPreferences;
    private FragmentInteractionListener mActivityListener;

    private DeviceActivity mActivity;
    private Device mDevice;

    /**
     * Lets this tab ask the host to close when the device is unusable.
     */
    public interface FragmentInteractionListener {
        void onDeviceIsIncomplete();
    }

    public DeviceHumidityRecordFragment() {
        // Required empty public constructor
    }

    public static DeviceHumidityRecordFragment newInstance() {
        DeviceHumidityRecordFragment fragment = new DeviceHumidityRecordFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onAttach", LOG_TAG));

        if (context instanceof FragmentInteractionListener) {
            // The cast assumes the host is DeviceActivity. Another host that only implements the
            // listener would throw ClassCastException.
            mActivity = (DeviceActivity) context;

            // Establish direct communication port with the host activity
            mActivityListener = (FragmentInteractionListener) context;

            mAppSharedPreferences = new AppSharedPreferences(context);
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onCreate", LOG_TAG));

        // Current fragment must indicate that it has an options menu to add onCreateOptionsMenu
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onCreateView", LOG_TAG));

        View view = inflater.inflate(R.layout.fragment_device_humidity_record, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onActivityCreated", LOG_TAG));

        mIsActivityCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onStart", LOG_TAG));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onResume", LOG_TAG));

        // Resume counts as becoming visible only for the tab the pager marks as visible.
        if (isUserVisible()) onUserVisible();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onPause", LOG_TAG));

        // Pause counts as becoming invisible only for the tab the pager marks as visible.
        if (isUserVisible()) onUserInvisible();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onStop", LOG_TAG));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onDestroyView", LOG_TAG));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onDestroy", LOG_TAG));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Aware lifecycle of the fragment
        Log.d("LifeCycle", String.format("%s --> onDetach", LOG_TAG));

        // Cleared so a late onUserVisible does not call a detached host; that method checks for
        // null.
        mActivityListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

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
        if (mIsActivityCreated) {
            if (isVisibleToUser) {
                this.onUserVisible();
            } else {
                this.onUserInvisible();
            }
        }
    }

    private boolean isUserVisible() {
        return (getUserVisibleHint() && mIsActivityCreated);
    }

    /**
     * Checks the device each time the tab is shown. A missing device or an empty sn makes the host
     * finish.
     */
    private void onUserVisible() {
        mDevice = mActivity.getDevice();
        if (mDevice == null || TextUtils.isEmpty(mDevice.sn)) {
            // Device object is incomplete, finish the activity
            if (mActivityListener != null) {
                mActivityListener.onDeviceIsIncomplete();
            }

            return;
        }
    }

    private void onUserInvisible() {
    }
}
