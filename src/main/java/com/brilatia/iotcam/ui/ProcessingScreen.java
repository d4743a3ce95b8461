/*
 * Controls an overlay view that shows a progress value and a message, each in its own TextView.
 * Every show and hide call posts its view changes through runOnUiThread, so any thread may call
 * them, and getProgress reads the progress text back as a number.
 */
package com.brilatia.iotcam.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brilatia.iotcam.R;

public class ProcessingScreen {

    private Activity mActivity;
    private View mView;
    private TextView mProgress_Tv;
    private TextView mProgressMsg_Tv;

    public ProcessingScreen(Activity activity, View view) {
        mActivity = activity;
        mView = view;
        mProgress_Tv = (TextView) view.findViewById(R.id.tv_progress);
        mProgressMsg_Tv = (TextView) view.findViewById(R.id.tv_progress_msg);
    }

    public void show() {
        show(null);
    }

    public void show(String msg) {
        show(msg, true);
    }

    /**
     * A null msg keeps the current message and an empty one hides it; hideProgress clears the
     * progress text, so show() with no arguments shows the overlay with the existing message and
     * no progress.
     */
    public void show(final String msg, final boolean hideProgress) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg != null) {
                    mProgressMsg_Tv.setText(msg);
                    mProgressMsg_Tv.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (hideProgress) {
                    mProgress_Tv.setText("");
                    mProgress_Tv.setVisibility(View.GONE);
                }
                mView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showProgress(String progress) {
        showProgress(progress, true);
    }

    /**
     * Mirror of show: a null progress keeps the current value, an empty one hides it, and hideMsg
     * clears the message.
     */
    public void showProgress(final String progress, final boolean hideMsg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    mProgress_Tv.setText(progress);
                    mProgress_Tv.setVisibility(progress.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (hideMsg) {
                    mProgressMsg_Tv.setText("");
                    mProgressMsg_Tv.setVisibility(View.GONE);
                }
                mView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears both texts but leaves their visibility as it was, so the next show or showProgress
     * decides which one appears.
     */
    public void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress_Tv.setText("");
                mProgressMsg_Tv.setText("");
                mView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns the progress text as an int, so "42" gives 42, or -1 when it is not a whole number,
     * such as the empty text left by hide.
     */
    public int getProgress() {
        int progress;

        try {
            progress = Integer.valueOf(mProgress_Tv.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            progress = -1;
        }
        return progress;
    }

}
