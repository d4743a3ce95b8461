/*
 * Shows one toast at a time for an activity, cancelling the previous one before making the next,
 * with all toast work run on the UI thread.
 */
package com.brilatia.iotcam.ui;

import android.app.Activity;
import android.text.TextUtils;

public class Toast extends android.widget.Toast {

    private android.widget.Toast mToast;
    private Activity mActivity;

    public Toast(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void show(String text) {
        show(text, android.widget.Toast.LENGTH_LONG);
    }

    /**
     * Empty or null text shows nothing. hide posts first, so the old toast is cancelled before the
     * new one is created and stored in mToast.
     */
    public void show(final String text, final int duration) {
        if (!TextUtils.isEmpty(text)) {
            hide();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToast = android.widget.Toast.makeText(mActivity, text, duration);
                    mToast.show();
                }
            });
        }
    }

    public void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
            }
        });
    }

}
