/*
 * Base for the Robolectric tests. Before each test it clears Cloud's cached preferences, records
 * every DeviceListActivity created, and starts a CloudServer on a free port saved as the app's
 * free-text server. After each test it cancels the recorded device lists' timers and stops the
 * server. waitFor pumps the main looper until a condition holds, call() turns a Cloud callback
 * into a blocking call, and type, click and startNext act as a user would.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brilatia.iotcam.api.Cloud;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/**
 * Runs the app against an in-process cloud stand-in on 127.0.0.1, with the server choice pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CloudServer mCloud;
    protected AppSharedPreferences mPrefs;
    private final List<Activity> mDeviceLists = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        // Setting the static field to null drops any instance an earlier test's application left
        // in it.
        Field cached = Cloud.class.getDeclaredField("mAppSharedPreferences");
        cached.setAccessible(true);
        cached.set(null, null);
        AppConfig.setDevDebug(false);
        // Records each device list, including ones the app starts itself, so stopCloud can reach
        // its timer.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof DeviceListActivity) {
                    mDeviceLists.add(activity);
                }
            }
        });
        // Port 0 lets the system pick a free port; serverUri reads the one actually bound.
        mCloud = CloudServer.start(0);
        mPrefs = new AppSharedPreferences(RuntimeEnvironment.getApplication());
        mPrefs.saveServerUriToSharedPreferences(serverUri());
        // With the free-text flag on, the saved address is the one the app uses.
        mPrefs.saveServerUriOthersFlagToSharedPreferences(true);
    }

    @After
    public void stopCloud() throws Exception {
        // The device list's push-token timer runs until the screen is destroyed, which the tests leave undone; stop it so it sends nothing into later tests.
        Field timer = DeviceListActivity.class.getDeclaredField("mCheckPushNotificationTokenUpdateStatusTimer");
        timer.setAccessible(true);
        for (Activity list : mDeviceLists) {
            // Null when the screen never started its timer.
            if (timer.get(list) != null) {
                ((Timer) timer.get(list)).cancel();
            }
        }
        mCloud.stop();
    }

    protected String serverUri() {
        // No trailing slash; Cloud appends its API path to this.
        return "http://127.0.0.1:" + mCloud.getPort();
    }

    /** Runs the main looper until the condition holds; the cloud answers on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline of 20 s, since replies come from real threads, not the looper's fake
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs work posted to the main thread, including callbacks from background threads;
            // the sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the cloud through api.Cloud and waits for its reply. */
    protected static JsonObject call(CloudCall cloudCall) {
        // AtomicReference makes the reply written on another thread visible here. The exception is
        // ignored, so a callback with a null response keeps waitFor waiting until it fails after
        // 20 s.
        final AtomicReference<Response<JsonObject>> reply = new AtomicReference<>();
        cloudCall.send(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                reply.set(r);
            }
        });
        waitFor("the cloud's reply", () -> reply.get() != null);
        // The result may be null if the response carried no JSON.
        return reply.get().getResult();
    }

    private static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * Lets a lambda pass the supplied callback to any Cloud async method.
     */
    protected interface CloudCall {
        void send(FutureCallback<Response<JsonObject>> callback);
    }

    /** Registers an account on the stand-in and logs in with it, as the app's own calls do. */
    protected void signUpAndLogIn(String account, String password) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The display name is "Name " followed by the account, and the mobile matches
        // AccountTest's.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.signupAsync(account, password, "Name " + account, "886912345678", "N", cb, ctx))));
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.loginAsync(account, password, null, null, cb, ctx))));
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> cls) {
        // Does not wait, so the start must already have happened; with none recorded the intent is
        // null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no listener fails
     * here; idling runs what the click posted.
     */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
