/*
 * Shows a splash screen, requests runtime permissions and then chooses which screen to open. If
 * permissions still need granting, onCreate stops and onRequestPermissionsResult later opens the
 * portal screen or finishes. Otherwise it clears cache files when a stored flag asks for it, then
 * opens the device list at once for a launch from a notification carrying new data, or the portal
 * screen after a one-second delay in every other case. The last notification data is kept in
 * AppSharedPreferences to tell new notifications from repeats, and every exit clears the task with
 * finishAffinity.
 */
package com.brilatia.iotcam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.brilatia.iotcam.pushnotification.Notification;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.FileUtil;

public class SplashActivity extends AppCompatActivity {

    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Delay in milliseconds before the portal screen opens.
     */
    private final int ACTIVITY_DISPLAY_DURATION = 1000;

    private AppPermission mAppPermission;
    private AppSharedPreferences mAppSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mAppSharedPreferences = new AppSharedPreferences(this);

        mAppPermission = new AppPermission(this);
        // Integer.MAX_VALUE is the request code matched in onRequestPermissionsResult; a nonzero
        // result means a grant dialog is pending, so the cache clean and the notification check
        // below do not run on that path.
        int result = mAppPermission.request(AppPermission.NEED_USER_GRANT_PERMISSIONS, Integer.MAX_VALUE);
        if(result != 0){
            // Wait for the result of user granting authorization.
            return;
        }

        if(mAppSharedPreferences.getCleanCacheFilesFlagFromSharedPreferences()){
            FileUtil fileHelper = new FileUtil(this);
            fileHelper.cleanAllCacheFiles();
            // Resetting the flag makes the clean happen once until something sets it again.
            mAppSharedPreferences.saveCleanCacheFilesFlagToSharedPreferences(false);
        }

        //Accept the notification click event to start the Activity.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        /*Judgement conditions required for a new instance of the activity to be launched from
          the notification and not launched from the recent task list.*/
        boolean launchedFromNotification;
        if( ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) && (bundle != null)){
            launchedFromNotification = true;
        } else {
            launchedFromNotification = false;
        }

        if(launchedFromNotification){
            // Data equal to what was stored counts as already handled and takes the normal delayed
            // route; new data opens the device list with no delay.
            boolean isSameNotificationData = checkNotificationDataWhetherSameAndSave(bundle);
            if(isSameNotificationData){
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startPortalActivity();
                    }
                }, ACTIVITY_DISPLAY_DURATION);
            } else {
                startDeviceListActivity(bundle);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startPortalActivity();
                }
            }, ACTIVITY_DISPLAY_DURATION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case Integer.MAX_VALUE:
                boolean allowed = true;
                // Any denied permission finishes the activity; an empty permissions array leaves
                // allowed true and opens the portal screen.
                for(int i = 0; i < permissions.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        allowed = false;
                        break;
                    }
                }
                if(allowed)
                    startPortalActivity();
                else
                    finish();
                break;
        }
    }

    private void startPortalActivity(){
        Intent intent = new Intent(this, PortalActivity.class);
        // App generation 2 opens HomeActivity in place of PortalActivity.
        if(AppConfig.getAppGenerationNum() == 2)
            intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finishAffinity closes this activity and those below it in the task, so back does not
        // return to the splash screen.
        ActivityCompat.finishAffinity(this);
    }

    private void startDeviceListActivity(Bundle bundle){
        Intent intent = new Intent(this, DeviceListActivity.class);
        if(bundle != null)
            intent.putExtras(bundle);
        startActivity(intent);
        ActivityCompat.finishAffinity(this);
    }

    private boolean checkNotificationDataWhetherSameAndSave(Bundle bundle){
        String notificationDataJsonString = Notification.getNotificationData(bundle);
        boolean same;
        // TextUtils.isEmpty also covers null, so a bundle with no notification data clears the
        // stored data and reports "same", sending the launch to the portal screen.
        if(!TextUtils.isEmpty(notificationDataJsonString)){
            //Check whether the notification is new or not.
            same = (notificationDataJsonString.equals(mAppSharedPreferences.getNotificationDataFromSharedPreferences(false)));
            if (!same){
                Notification.Data notificationData = (Notification.Data)Common.jsonStringToObject(notificationDataJsonString, Notification.Data.class);
                mAppSharedPreferences.saveNotificationDataToSharedPreferences(notificationData);
            }
        } else {
            mAppSharedPreferences.removeNotificationDataFromSharedPreferences();
            same = true;
        }
        return same;
    }
}
