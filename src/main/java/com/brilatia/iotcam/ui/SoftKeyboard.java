/*
 * hide() posts its work to the activity's UI thread, where it closes the keyboard attached to the
 * focused view.
 */
package com.brilatia.iotcam.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of an activity; hide() may be called from any thread.
 */
public class SoftKeyboard {

    private Activity mActivity;

    public SoftKeyboard(Activity activity) {
        mActivity = activity;
    }

    public void hide() {
        // When called on the UI thread the work runs at once; from another thread it is queued.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no focused view there is no window token to use, so nothing is done.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }
}
