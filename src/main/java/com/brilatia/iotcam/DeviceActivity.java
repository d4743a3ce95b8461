/*
 * Shows one device in a toolbar above a two-tab pager with swipe paging turned off; the device
 * itself arrives as a JSON string in the launching intent. onCreate must set the layout first,
 * because setupAppBar, the pager setup and initUiModule all look up views from it. The tab
 * fragments call getDevice to read the device and onDeviceIsIncomplete to close the screen.
 * mCurrentTabFragment is kept current by the page listener and by the adapter's instantiateItem.
 * It lets back and the up arrow first close the image tab's record image view before leaving.
 */
package com.brilatia.iotcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.brilatia.iotcam.ui.CustomViewPager;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends AppCompatActivity
        implements DeviceImageRecordFragment.FragmentInteractionListener, DeviceTemperatureRecordFragment.FragmentInteractionListener
        , DeviceHumidityRecordFragment.FragmentInteractionListener, DeviceConfigurationFragment.FragmentInteractionListener // Device Activity and Fragment communication port
{
    private final String LOG_TAG = getClass().getSimpleName();

    private Fragment mCurrentTabFragment;
    private AppSharedPreferences mAppSharedPreferences;

    private Toolbar mToolbar_Wg; // AppBar widget
    private SoftKeyboard mSoftKeyboard;
    private Toast mToast;
    private ProcessingScreen mProcessingScreen;

    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        // The guard makes the setup run only once. The title starts empty until setAppBarTitle
        // fills it, and the up arrow enabled here arrives in onOptionsItemSelected as
        // android.R.id.home.
        if (mToolbar_Wg == null) {
            mToolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
            mToolbar_Wg.setTitle("");
            mToolbar_Wg.setContentInsetStartWithNavigation(0);
            setSupportActionBar(mToolbar_Wg);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setAppBarTitle(String text) {
        // Does nothing if setupAppBar has not run yet.
        if (mToolbar_Wg != null) mToolbar_Wg.setTitle(text);
    }

    private void setupTabLayoutWithViewPager() {
        // Tab instances are created once here and kept by the adapter, which swaps in the
        // restored ones after a recreation. getItem hands back the kept objects, so
        // mCurrentTabFragment refers to the live tab.
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of the addFragment calls fixes the tab positions: 0 is image records and 1 is
        // configuration.
        viewPagerAdapter.addFragment(DeviceImageRecordFragment.newInstance(), getString(R.string.tab_image_records));
        viewPagerAdapter.addFragment(DeviceConfigurationFragment.newInstance(), getString(R.string.tab_configuration));

        CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.v_custom_view_pager);
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the stored instance, which instantiateItem has already swapped
                // for the live fragment, so back handling acts on the tab on screen. Hiding the
                // keyboard keeps it from staying open over the newly selected tab.
                mCurrentTabFragment = viewPagerAdapter.getItem(position);
                mSoftKeyboard.hide();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(viewPagerAdapter);
        // onPageSelected is not fired for the starting page, so the first tab is tracked here by
        // hand.
        mCurrentTabFragment = viewPagerAdapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Re-reads the bundle stored under DeviceListActivity's simple name and parses its
     * "selectedDevice" JSON string on every call, with no caching. Returns null when the bundle is
     * missing or the string is null or empty.
     */
    public Device getDevice() {
        Device device = null;

        Bundle deviceListBundleExtra = getIntent().getBundleExtra(DeviceListActivity.class.getSimpleName());
        if (deviceListBundleExtra != null) {
            String selectedDevice = deviceListBundleExtra.getString("selectedDevice");
            if (!TextUtils.isEmpty(selectedDevice)) {
                device = (Device) Common.jsonStringToObject(selectedDevice, Device.class);
            }
        }

        return device;
    }

    @Override
    public void onDeviceIsIncomplete() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppSharedPreferences = new AppSharedPreferences(this);

        setContentView(R.layout.activity_device);
        setupAppBar();
        setupTabLayoutWithViewPager();
        initUiModule();

        // If no device is passed, the title stays the empty one set in setupAppBar.
        Device device = getDevice();
        if (device != null) {
            setAppBarTitle(device.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public void onBackPressed() {
        // Stays true unless a tab consumes the back press. Only the image-records tab can do so,
        // by closing its open record image view; the other branches cast but leave it true.
        boolean callSuper = true;

        String fragmentClassName = mCurrentTabFragment.getClass().getSimpleName();
        if (fragmentClassName.equals(DeviceImageRecordFragment.class.getSimpleName())) {
            DeviceImageRecordFragment fragment = (DeviceImageRecordFragment) mCurrentTabFragment;
            if (fragment.isRecordImageViewVisible()) {
                callSuper = false;
                fragment.setRecordImageViewVisible(false);
            }
        } else if (fragmentClassName.equals(DeviceTemperatureRecordFragment.class.getSimpleName())) {
            DeviceTemperatureRecordFragment fragment = (DeviceTemperatureRecordFragment) mCurrentTabFragment;
        } else if (fragmentClassName.equals(DeviceHumidityRecordFragment.class.getSimpleName())) {
            DeviceHumidityRecordFragment fragment = (DeviceHumidityRecordFragment) mCurrentTabFragment;
        } else if (fragmentClassName.equals(DeviceConfigurationFragment.class.getSimpleName())) {
            DeviceConfigurationFragment fragment = (DeviceConfigurationFragment) mCurrentTabFragment;
        }

        if (callSuper) super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it too closes an open record image
            // before leaving.
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each tab is stored as a map holding the fragment under "fragment" and its title under
     * "fragmentTitle"; list position equals tab position.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Map<String, Object>> mListData = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public List<Map<String, Object>> getData() {
            return mListData;
        }

        public void addFragment(Fragment fragment, String fragmentTitle) {
            Map<String, Object> map = new HashMap<>();
            map.put("fragment", fragment);
            map.put("fragmentTitle", fragmentTitle);
            mListData.add(map);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            // Out-of-range positions give null rather than throwing.
            if (position >= 0 && position < getCount()) {
                result = (Fragment) mListData.get(position).get("fragment");
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the restored tab instead of the one added
            // here; that live tab replaces it, also as the tracked one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (mCurrentTabFragment == getItem(position)) mCurrentTabFragment = fragment;
            // Must follow the comparison above: once the restored fragment is stored, getItem
            // returns it and the old instance could no longer be matched.
            mListData.get(position).put("fragment", fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions give an empty title.
            String result = "";
            if (position >= 0 && position < getCount()) {
                result = (String) mListData.get(position).get("fragmentTitle");
            }
            return result;
        }
    }
}
