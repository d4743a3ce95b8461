/*
 * Lets the owner of one device, picked by the serial number in the launching intent, list, add and
 * remove guest accounts through the cloud API. Every list refresh goes through getDeviceUserList,
 * which runs on each resume and again after each add and after a batch delete. Adding sends one
 * request for the typed account. Deleting starts a worker thread that sends one request per
 * selected user, waits until all of them have finished, then refreshes once. The adapter counts
 * selections, and each toggle notifies the view, which re-checks whether the footer delete button
 * is enabled.
 */
package com.brilatia.iotcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.ui.ListAdapter;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceShareActivity extends AppCompatActivity {

    // Constants
    private final String LOG_TAG = getClass().getSimpleName();


    // Instance vars
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;
    private Toast mToast;

    /**
     * Holds the running batch-delete worker so that starting a new batch can interrupt the
     * previous one; it is null before the first batch and after being switched off.
     */
    private Thread mDeleteDeviceGuestThread;

    /**
     * Serial of the device being shared, read from the intent bundle in onCreate; add and delete
     * requests are only sent when it is non-empty.
     */
    private String mDeviceSn;
    private UserListAdapter mUserListAdapter;


    // UI vars
    private TextView mShareDeviceExpl_Tv;
    private ListView mUserList_Lv;
    private Button mDelete_Btn;


    /**
     * Must run after setContentView, because the processing overlay wraps a view looked up in the
     * inflated layout.
     */
    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);

        mProcessingScreen = new ProcessingScreen(this
                , findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        // Init widgets
        Toolbar toolbar_Wg = findViewById(R.id.w_toolbar);


        // Set custom toolbar
        toolbar_Wg.setTitle(R.string.share_device);
        // Removes the extra start inset so the title sits right after the back arrow.
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);


        // Add listener for backwards arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Enables delete only while at least one user is checked; the null check covers calls that
     * arrive before both the button and the adapter exist, since the adapter's notifyDataChanged
     * calls this.
     */
    private void updateUi_deleteBtnStatus() {
        if (mDelete_Btn != null && mUserListAdapter != null) {
            mDelete_Btn.setEnabled(mUserListAdapter.getTotalSelected() > 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);

        setupAppBar();
        initUiModule();


        // Get data from intent
        Bundle bundleExtra = getIntent().getBundleExtra(DeviceListActivity.class.getSimpleName());

        // The bundle is stored under the list activity's simple class name and carries the serial
        // as "deviceSn"; an empty serial closes the screen, while a missing bundle leaves
        // mDeviceSn null.
        if (bundleExtra != null) {
            String deviceSn = bundleExtra.getString("deviceSn");

            if (!TextUtils.isEmpty(deviceSn)) {
                mDeviceSn = deviceSn;

            } else {
                finish();
            }
        }


        // Get UI widgets
        mShareDeviceExpl_Tv = findViewById(R.id.tv_share_device_expl);
        // Shows the explanation with an empty placeholder until the device name arrives from the
        // user-list response.
        mShareDeviceExpl_Tv.setText(String.format(getString(R.string.share_device_expl), ""));

        final EditText userAccount_Et = findViewById(R.id.et_user_account);
        Button add_Btn = findViewById(R.id.btn_add);
        add_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userAccount = userAccount_Et.getText().toString();

                // The tap does nothing unless both the serial and the typed account are non-empty.
                if (!TextUtils.isEmpty(mDeviceSn) && !TextUtils.isEmpty(userAccount)) {
                    addDeviceGuest(mDeviceSn, userAccount);
                }
            }
        });


        // Setup device user list
        View footerView = getLayoutInflater().inflate(R.layout.footerview_delete, null);
        // The delete button sits in a list footer, so it scrolls with the users; its enabled state
        // is driven by updateUi_deleteBtnStatus.
        mDelete_Btn = footerView.findViewById(R.id.btn_delete);
        mDelete_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true first interrupts any earlier batch, then starts a new one over the
                // adapter's current users.
                switchDeleteDeviceGuestThread(true);
            }
        });

        mUserListAdapter = new UserListAdapter();
        mUserList_Lv = findViewById(R.id.lv_user_list);
        // Added before setAdapter, which older platform versions require for footers.
        mUserList_Lv.addFooterView(footerView);
        mUserList_Lv.setEmptyView(findViewById(R.id.emptyview_no_user));
        mUserList_Lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions map straight to adapter data because the footer is the only extra
                // row and it sits after all items, where getItem returns null.
                Device.User user = (Device.User) mUserListAdapter.getItem(position);
                if (user != null) {
                    mUserListAdapter.toggleSelected(user);
                }
            }
        });
        mUserList_Lv.setAdapter(mUserListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so guest changes made elsewhere show up when the screen
        // returns.
        getDeviceUserList(mDeviceSn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the app bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Fetches the account's whole device list, picks the device whose serial equals deviceSn,
     * shows its name in the explanation and loads its non-owner users into the adapter. If a
     * relogin is started, the list is left as it was. resMessage is cleared only when the others
     * object is present, so other server replies are toasted. The overlay shown here is hidden in
     * the callback whatever the outcome.
     */
    private Future<Response<JsonObject>> getDeviceUserList(final String deviceSn) {
        mProcessingScreen.show();

        return Cloud.getDeviceListAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = "";

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(DeviceShareActivity.this, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            // Starts empty, so a missing map or an unmatched serial after a
                            // successful reply yields an empty guest list and not stale rows.
                            List<Device.User> usersList = new ArrayList<>();    // Default empty list
                            JsonObject resOthers = Cloud.getOthers(resResult);

                            if (resOthers != null) {
                                // Each value in the others object is one device; the loop stops at
                                // the first serial match, e.g. with entries A, B and C where B
                                // matches, C is never parsed.
                                for (Map.Entry<String, JsonElement> entry : resOthers.entrySet()) {
                                    Device device = new Device(entry.getValue().getAsJsonObject());

                                    if (deviceSn.equals(device.sn)) {
                                        mShareDeviceExpl_Tv.setText(String.format(getString(R.string.share_device_expl), String.format("(%s)", device.name)));
                                        usersList = device.usersList;
                                        break;
                                    }
                                }

                                resMessage = "";
                            }

                            // Filter users which is not the device owner
                            List<Device.User> guestUsersList = new ArrayList<>();

                            // Owners are dropped, so only guests can be selected and removed.
                            for (Device.User user : usersList) {
                                if (!user.isOwner()) {
                                    guestUsersList.add(user);
                                }
                            }

                            mUserListAdapter.setData(guestUsersList);
                        }
                    }

                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }

        }, DeviceShareActivity.this);
    }

    /**
     * Sends one add-guest request for account id on device sn, hiding the keyboard first. The
     * message defaults to a local failure string, is replaced by the server message when a
     * response arrives, and is cleared on success. After the toast the list is always reloaded,
     * and that reload hides the overlay shown here.
     */
    private Future<Response<JsonObject>> addDeviceGuest(String sn, String id) {
        mProcessingScreen.show();
        mSoftKeyboard.hide();

        return Cloud.addDeviceGuestAsync(sn, id, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_add_device_guest_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(DeviceShareActivity.this, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            resMessage = "";
                        }
                    }

                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);

                getDeviceUserList(mDeviceSn);
            }

        }, DeviceShareActivity.this);
    }

    /**
     * Sends one delete-guest request and returns its future without showing progress or a toast;
     * the batch thread polls these futures and does the single refresh itself. The callback only
     * logs the response and may start the relogin flow.
     */
    private Future<Response<JsonObject>> deleteDeviceGuest(String sn, String id) {
        return Cloud.deleteDeviceGuestAsync(sn, id, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_delete_device_guest_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(DeviceShareActivity.this, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                        }
                    }

                } else {
                    e.printStackTrace();
                }
            }

        }, DeviceShareActivity.this);
    }

    /**
     * With true, the recursive call interrupts and drops any previous worker before a new one
     * starts on the adapter's current data; with false, only the stored worker, if any, is
     * interrupted and cleared.
     */
    private void switchDeleteDeviceGuestThread(boolean on) {
        if (on) {
            switchDeleteDeviceGuestThread(false);

            // The adapter data is the guest list set by getDeviceUserList; the worker reads each
            // user's selected flag from it.
            mDeleteDeviceGuestThread = new DeleteDeviceGuestThread((List<Device.User>) mUserListAdapter.getData());
            mDeleteDeviceGuestThread.start();

        } else if (mDeleteDeviceGuestThread != null) {
            mDeleteDeviceGuestThread.interrupt();
            mDeleteDeviceGuestThread = null;
        }
    }

    /**
     * Sends delete requests for all selected users off the main thread, then reloads the list
     * once, after every returned future reports done.
     */
    private class DeleteDeviceGuestThread extends Thread {

        private List<Device.User> mUserList;
        private List<Future<Response<JsonObject>>> mRequestResults;

        public DeleteDeviceGuestThread(List<Device.User> userList) {
            // A null list becomes empty, so run sends nothing and goes straight to the reload.
            mUserList = userList != null ? userList : new ArrayList<Device.User>();
            mRequestResults = new ArrayList<>();
        }

        @Override
        public void run() {
            mProcessingScreen.show();
            mSoftKeyboard.hide();

            for (Device.User user : mUserList) {
                if (user.selected) {
                    String usersAccount = user.usersAccount;

                    // Selected users are skipped when the serial is empty, e.g. two selected users
                    // with an empty serial send zero requests.
                    if (!TextUtils.isEmpty(mDeviceSn)) {
                        mRequestResults.add(deleteDeviceGuest(mDeviceSn, usersAccount));
                    }
                }
            }

            // With zero requests the wait below is skipped; otherwise each pass recounts finished
            // futures, e.g. 2 of 3 done repeats the pass and 3 of 3 ends it.
            int requests = mRequestResults.size();

            // Wait until every delete request has finished
            while (requests > 0) {
                int completed = 0;

                for (Future<Response<JsonObject>> result : mRequestResults) {
                    if (result.isDone()) {
                        completed++;
                    }
                }

                if (completed == requests) {
                    break;
                }
            }

            // A single reload after all deletes shows the final guest list.
            getDeviceUserList(mDeviceSn);
        }
    }

    /**
     * Shows guest accounts with a checkbox and keeps mTotalSelected in step with the users'
     * selected flags, so the delete button can be updated without scanning the list.
     */
    private class UserListAdapter extends ListAdapter {

        private LayoutInflater mLayoutInflator = getLayoutInflater();
        private int mTotalSelected = 0;

        public UserListAdapter() {

        }

        @Override
        public void setData(List<?> objList, boolean notifyDataChanged) {
            // The count restarts at zero for each new list, so it stays correct only if the new
            // users arrive unselected.
            mTotalSelected = 0;

            super.setData(objList, notifyDataChanged);
        }

        @Override
        public void notifyDataChanged() {
            super.notifyDataChanged();

            // Every data change re-checks the delete button, including each toggle.
            updateUi_deleteBtnStatus();
        }

        public int getTotalSelected() {
            return mTotalSelected;
        }

        public void toggleSelected(Device.User user) {
            boolean selected = user.selected;
            user.selected = !selected;
            // Adds 1 when the user becomes selected and subtracts 1 when cleared, e.g. selecting
            // two users and then clearing one leaves 1.
            mTotalSelected += !user.selected ? -1 : 1;

            notifyDataChanged();
        }

        /**
         * Clears every user's flag and the count together so they stay consistent; it does not
         * notify the view.
         */
        private void resetSelected() {
            for (Object obj : getData()) {
                Device.User user = (Device.User) obj;
                user.selected = false;
            }

            mTotalSelected = 0;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView sharedUserAccount_Tv;
            CheckBox sharedUser_Cb;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Device.User user = (Device.User) getItem(position);
            ViewHolder viewHolder;

            // The holder is stored with the layout id as tag key; a recycled view without that tag
            // is inflated anew.
            if (convertView == null
                    || !(convertView.getTag(R.layout.item_shared_user) instanceof ViewHolder)) {
                convertView = mLayoutInflator.inflate(R.layout.item_shared_user, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.sharedUserAccount_Tv = convertView.findViewById(R.id.tv_shared_user_account);
                viewHolder.sharedUser_Cb = convertView.findViewById(R.id.cb_shared_user);

                convertView.setTag(R.layout.item_shared_user, viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.layout.item_shared_user);
            }

            viewHolder.sharedUserAccount_Tv.setText(user.usersAccount);
            // The checkbox only reflects user.selected; the flag itself changes in toggleSelected,
            // which the list's item click calls.
            viewHolder.sharedUser_Cb.setChecked(user.selected);

            return convertView;
        }
    }
}
