/*
 * Adds a hidden gesture to a view: six or more quick taps followed by a long press. The click
 * listener keeps a running count of taps spaced no more than 350 ms apart, and the long-click
 * listener reads that count and the last tap time to decide whether to run the caller's callback.
 */
package com.brilatia.iotcam.ui;

import android.view.View;
import android.view.ViewConfiguration;

public class CustomGestures {

    private View mView;

    private long mViewClickTime;
    private int mViewClickCount;
    private final int MULTI_CLICK_INTERVAL = 350;

    public CustomGestures(View view) {
        mView = view;
    }

    /**
     * Runs the callback on a long click that follows six or more quick clicks.
     *
     * @param longClickListener The callback that will run
     */
    public void bind6UpClickAndLongClick(final View.OnLongClickListener longClickListener) {
        // Replaces any click and long-click listeners already set on the view.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();

                // A gap over 350 ms starts a new run at 1, so six taps 300 ms apart count up to 6.
                if (clickTime - mViewClickTime > MULTI_CLICK_INTERVAL) {
                    mViewClickCount = 1;
                } else {
                    mViewClickCount++;
                }
                mViewClickTime = clickTime;
            }
        });

        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long longClickTime = System.currentTimeMillis();
                boolean handled = false;

                // The press must start soon after the last tap; with a 500 ms long-press timeout
                // the window is 850 ms. Returning false leaves the press unconsumed, so it still
                // ends as a click that updates the count.
                if ((longClickTime - mViewClickTime < MULTI_CLICK_INTERVAL + ViewConfiguration.getLongPressTimeout()) &&
                        mViewClickCount >= 6 &&
                        longClickListener != null) {
                    longClickListener.onLongClick(v);
                    handled = true;
                }
                return handled;
            }
        });
    }

}
