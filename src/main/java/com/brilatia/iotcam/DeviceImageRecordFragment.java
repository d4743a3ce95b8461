package com.brilatia.iotcam;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.api.Cloud.RecordRangeManager;
import com.brilatia.iotcam.ui.CustomGestures;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.ui.imagescaling.PinchImageView;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.FileUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements PinchImageView.SwipeListener so that swipes on the viewer image are turned into
 * clicks on the hidden previous and next record buttons.
 */
public class DeviceImageRecordFragment extends Fragment implements PinchImageView.SwipeListener {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Set only in onActivityCreated. Until then setUserVisibleHint does nothing, and onResume also
     * requires it, so the refresh logic never runs before the activity and its views are ready.
     */
    private boolean mIsActivityCreated = false;

    private FragmentInteractionListener mActivityListener;
    private DeviceActivity mActivity;
    private Toast mToast;
    private ProcessingScreen mProcessingScreen;
    private AppSharedPreferences mAppSharedPreferences;
    private FileUtil mFileUtil;
    private boolean mUseGridView;
    private Device mDevice;
    /**
     * Pending cloud requests. Each is passed to Cloud.cancelAsyncReq before it is replaced by a
     * new request, so a fresh query or snapshot command takes the place of the one still in
     * flight.
     */
    private Future<Response<JsonObject>> mGetDeviceImageRecordsReq, mCmdTriggerSnapshotReq;
    /**
     * Debug panel views. They are looked up in the fragment's root view, and every setter checks
     * them for null before writing.
     */
    private RelativeLayout mDeviceImageRecordDebugInfoView_Rlyt;
    private TextView mQueryRange_debug_Tv, mQueryRangeTimezone_debug_Tv, mQueryRangeTimezoneResult_debug_Tv,
            mPreRecordTime_debug_Tv, mPreRecordTimeTimezone_debug_Tv, mPreRecordTimeTimezoneResult_debug_Tv,
            mNextRecordTime_debug_Tv, mNextRecordTimeTimezone_debug_Tv, mNextRecordTimeTimezoneResult_debug_Tv;

    /**
     * Records of the current range in the order the server sent them. The viewer and the delete
     * callback index into this list, and the active adapter receives this same reference through
     * setData, so calling clearData on that adapter empties this list in place as well.
     */
    private List<DeviceImageRecord> mDeviceImageRecords = new ArrayList<DeviceImageRecord>();

    /**
     * Both adapters share one class and differ only in their layout flag.
     * updateDeviceImageRecordAdapterData feeds only the one that matches mUseGridView, so the
     * inactive adapter keeps older data until setListLayout switches to it.
     */
    private DeviceImageRecordListAdapter mDeviceImageRecordListAdapter, mDeviceImageRecordGridAdapter;
    private GridView mDeviceImageRecordList_Gv;
    private ListView mDeviceImageRecordList_Lv;

    private TextView mRecordDeviceName_Tv, mRecordTime_Tv, mRecordType_Tv, mRecordsDate_Tv;
    private RelativeLayout mRecordImageView_Rlyt;
    private LinearLayout mPlayControl_Llyt;
    private ImageButton mReloadRecords_Ibtn, mLoadPrevRecord_Ibtn, mLoadNextRecord_Ibtn,
            mAutoPlayRecord_Ibtn, mRecordImageViewBack_Ibtn, mRecordImageDelete_Ibtn,
            mRecordImageDownload_Ibtn, mLoadPrevDateRecords_Ibtn, mLoadNextDateRecords_Ibtn;
    private ImageView mRecordImage_Iv;
    private ProgressBar mRecordImageLoading_Pb, mLoadingRecords_Pb;
    private SeekBar mPlayIndexControl_Sb;
    private TextView mPlayIndexInfo_Tv;
    private AlertDialog mRecordDeleteConfirmDialog;

    /**
     * True while the user drags the seek bar. During that time auto-play loads show the spinner
     * and LoadImage does not advance the seek bar; onStopTrackingTouch starts the chain again.
     */
    private boolean mIsPlayIndexControlling = false;
    /**
     * List index of the record open in the viewer, or -1 once the viewer is closed. On close it is
     * used to scroll the list so that this record is on screen.
     */
    private int mCurrentRecordImageViewIndex = -1;
    /**
     * Worked out each time the viewer opens, from whether the first record has a
     * devicesRecordIndex. It decides whether the delete button is shown, including when auto-play
     * is turned off.
     */
    private boolean mIsSupportDelDeviceImageRecords = false;
    /**
     * GENERAL shows the record with the loading spinner and updates the play controls.
     * START_AUTOPLAY loads the image and then steps forward, and leaves the play controls alone.
     * PAUSE_AUTOPLAY only updates the play controls and the current index, and loads no image.
     */
    private final int
            IMAGE_VIEW_CALL_TYPE_GENERAL = 0,
            IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY = 1,
            IMAGE_VIEW_CALL_TYPE_PAUSE_AUTOPLAY = 2;
    private boolean mIsAutoPlaying = false;

    /**
     * The LoadImage still waiting on mHandler. Each new request removes it first, so quick seek
     * bar moves end with a single load of the last record, 333 ms after the last move.
     */
    private Runnable mLoadImage;
    /**
     * End time of the range loaded last, set through setRecordsDateText from _loadRecords. The
     * reload button, and the next-date button when there is no next record time, load the range
     * around this date.
     */
    private Calendar mRecordsReferenceDate;

    /**
     * Times of the nearest records before and after the loaded range, taken from the last
     * successful response. They are null when the server gave none; a null previous time hides the
     * previous-date button.
     */
    private Calendar mPrevRecordTime, mNextRecordTime;

    public interface FragmentInteractionListener {
        void onDeviceIsIncomplete();
    }


    /**
     * Takes no arguments; all state comes from the host activity once the fragment is attached.
     */
    public static DeviceImageRecordFragment newInstance() {
        DeviceImageRecordFragment fragment = new DeviceImageRecordFragment();

        return fragment;
    }

    /**
     * Needs mActivity, so it can only run after onAttach. The processing screen wraps an overlay
     * found in the activity's layout.
     */
    private void initUiModule() {
        // init layout utility module
        mToast = new Toast(mActivity);
        mProcessingScreen = new ProcessingScreen(mActivity, mActivity.findViewById(R.id.rlyt_processing_screen));
    }

    /**
     * The clicked position is used directly as an index into mDeviceImageRecords, which holds
     * because the active adapter is fed that same list.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setRecordImageViewAndShow(position);
        }
    };

    /**
     * Returns true so that a long press does not also fire the click that opens the viewer. The
     * dialog only appears when the record has a devicesRecordIndex.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceImageRecord deviceImageRecord = mDeviceImageRecords.get(position);

            showRecordDeleteConfirmDialogIfNeed(deviceImageRecord);

            return true;
        }
    };

    /**
     * Shows one of the two views and hides the other. Scrolling back to the first item is posted
     * so that it runs after the view has been laid out. Current records are pushed into the
     * adapter that is now active, because only that adapter receives data, and the choice is saved
     * to preferences.
     */
    private void setListLayout(boolean useGridView) {
        mUseGridView = useGridView;

        if (mUseGridView) {
            mDeviceImageRecordList_Gv.clearFocus();
            mDeviceImageRecordList_Gv.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceImageRecordList_Gv.setSelection(0);
                }
            });
            mDeviceImageRecordList_Gv.setVisibility(View.VISIBLE);
            mDeviceImageRecordList_Lv.setVisibility(View.GONE);
            updateDeviceImageRecordAdapterData();
        } else {
            mDeviceImageRecordList_Lv.clearFocus();
            mDeviceImageRecordList_Lv.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceImageRecordList_Lv.setSelection(0);
                }
            });
            mDeviceImageRecordList_Lv.setVisibility(View.VISIBLE);
            mDeviceImageRecordList_Gv.setVisibility(View.GONE);
            updateDeviceImageRecordAdapterData();
        }

        mAppSharedPreferences.saveImageRecordListGridviewFlagToSharedPreferences(mUseGridView);
    }

    private void updateDeviceImageRecordAdapterData() {
        updateDeviceImageRecordAdapterData(mDeviceImageRecords);
    }

    /**
     * The list is stored and handed to the adapter as the same reference, with no copy. Later
     * in-place changes, such as a removal in the delete callback, show up in the adapter after its
     * next notify.
     */
    private void updateDeviceImageRecordAdapterData(List<DeviceImageRecord> deviceImageRecords) {
        if (mDeviceImageRecords != deviceImageRecords) {
            mDeviceImageRecords = deviceImageRecords;
        }

        if (mUseGridView) {
            mDeviceImageRecordGridAdapter.setData(mDeviceImageRecords);
        } else {
            mDeviceImageRecordListAdapter.setData(mDeviceImageRecords);
        }
    }

    /**
     * The viewer views are looked up through mActivity.findViewById, not in this fragment's
     * inflated root, so this can run in onCreateView before the fragment layout is inflated.
     */
    private void setupRecordImageView() {
        mRecordImageView_Rlyt = (RelativeLayout) mActivity.findViewById(R.id.rlyt_record_image_view);

        // Returning true takes every touch on the overlay, so taps and scrolls do not reach the
        // record list lying beneath it.
        mRecordImageView_Rlyt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mRecordImageViewBack_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_record_image_view_back);

        mRecordImageViewBack_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRecordImageViewVisible(false);
            }
        });

        mRecordImageDelete_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_record_image_delete);

        mRecordImageDelete_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns seek bar progress back into a list index. For example, with 5 records the
                // max is 4, so progress 1 gives index 3.
                int index = mPlayIndexControl_Sb.getMax() - mPlayIndexControl_Sb.getProgress();
                DeviceImageRecord deviceImageRecord = mDeviceImageRecords.get(index);

                showRecordDeleteConfirmDialogIfNeed(deviceImageRecord);
            }
        });

        mRecordImageDownload_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_record_image_download);

        mRecordImageDownload_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDevice != null) {
                    // Saves the bitmap being shown, not a fresh download. The file name is built
                    // from the device serial, the local time with its zone suffix, and the record
                    // type.
                    Bitmap bitmap = ((BitmapDrawable) mRecordImage_Iv.getDrawable()).getBitmap();
                    int index = mPlayIndexControl_Sb.getMax() - mPlayIndexControl_Sb.getProgress();
                    DeviceImageRecord deviceImageRecord = mDeviceImageRecords.get(index);
                    DeviceImageRecord.Picture picture = deviceImageRecord.picture;

                    mFileUtil.saveBitmapToFile(bitmap, FileUtil.generateImageRecordFile(getDeviceSn(), deviceImageRecord.time2LocaleDetail, deviceImageRecord.type));
                }
            }
        });

        mRecordDeviceName_Tv = (TextView) mActivity.findViewById(R.id.tv_record_device_name);
        mRecordTime_Tv = (TextView) mActivity.findViewById(R.id.tv_record_time);
        mRecordType_Tv = (TextView) mActivity.findViewById(R.id.tv_record_type);
        mRecordImageLoading_Pb = (ProgressBar) mActivity.findViewById(R.id.pb_record_image_loading);
        mRecordImage_Iv = (ImageView) mActivity.findViewById(R.id.iv_record_image);

        ((PinchImageView) mRecordImage_Iv).setSwipeListener(this);

        mPlayControl_Llyt = (LinearLayout) mActivity.findViewById(R.id.llyt_play_control);
        mPlayIndexInfo_Tv = (TextView) mActivity.findViewById(R.id.tv_play_index_info);
        mPlayIndexControl_Sb = (SeekBar) mActivity.findViewById(R.id.sb_play_index_control);

        mPlayIndexControl_Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when the buttons, auto-play or setRecordImageViewAndShow call
                // setProgress. SeekBar calls this only when the value really changes, which is why
                // setRecordImageViewAndShow(int) shows the record itself when progress stays the
                // same.
                progressChanged(progress, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsPlayIndexControlling = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While the user drags, LoadImage neither advances nor stops auto-play, so on
                // release the current position is shown again to start the auto-play chain once
                // more.
                mIsPlayIndexControlling = false;

                if (mIsAutoPlaying == true) {
                    progressChanged(mPlayIndexControl_Sb.getProgress(), true);
                }
            }
        });

        mLoadPrevRecord_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_load_prev_record);

        mLoadPrevRecord_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step up in progress is one step down in list index, and progress is kept at
                // or below the seek bar max. The button is hidden; it is reached through right
                // swipes, which call performClick.
                int playIndex = mPlayIndexControl_Sb.getProgress() + 1;

                if(playIndex <= mPlayIndexControl_Sb.getMax()) {
                    mPlayIndexControl_Sb.setProgress(playIndex);
                }
            }

        });
        mLoadPrevRecord_Ibtn.setVisibility(View.GONE);

        mLoadNextRecord_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_load_next_record);

        mLoadNextRecord_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step down in progress is one step up in list index, and progress is kept at
                // or above zero. It is reached through left swipes.
                int playIndex = mPlayIndexControl_Sb.getProgress() - 1;

                if(playIndex >= 0) {
                    mPlayIndexControl_Sb.setProgress(playIndex);
                }
            }

        });
        mLoadNextRecord_Ibtn.setVisibility(View.GONE);

        mAutoPlayRecord_Ibtn = (ImageButton) mActivity.findViewById(R.id.ibtn_play_pause_record);

        mAutoPlayRecord_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both starts and stops auto-play; switchAutoPlay swaps its icon
                // to match.
                switchAutoPlay(!mIsAutoPlaying);
            }
        });

    }

    /**
     * On close, if the record last shown is outside the list's visible positions, the list scrolls
     * to it. The index is then reset to -1 so that a second close does not scroll again.
     */
    public void setRecordImageViewVisible(boolean visible) {
        if (mRecordImageView_Rlyt != null) {
            if (visible == false && mCurrentRecordImageViewIndex != -1) {
                if (mUseGridView) {
                    int firstVisiblePosition = mDeviceImageRecordList_Gv.getFirstVisiblePosition();
                    int lastVisiblePosition = mDeviceImageRecordList_Gv.getLastVisiblePosition();

                    if (mCurrentRecordImageViewIndex < firstVisiblePosition || mCurrentRecordImageViewIndex > lastVisiblePosition) {
                        mDeviceImageRecordList_Gv.setSelection(mCurrentRecordImageViewIndex);
                    }

                } else {
                    int firstVisiblePosition = mDeviceImageRecordList_Lv.getFirstVisiblePosition();
                    int lastVisiblePosition = mDeviceImageRecordList_Lv.getLastVisiblePosition();

                    if (mCurrentRecordImageViewIndex < firstVisiblePosition || mCurrentRecordImageViewIndex > lastVisiblePosition) {
                        mDeviceImageRecordList_Lv.setSelection(mCurrentRecordImageViewIndex);
                    }

                }

                mCurrentRecordImageViewIndex = -1;
            }

            mRecordImageView_Rlyt.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False before setupRecordImageView has run. Refresh and the delete callback use this to tell
     * whether the viewer is open.
     */
    public boolean isRecordImageViewVisible() {
        return(mRecordImageView_Rlyt != null && mRecordImageView_Rlyt.getVisibility() == View.VISIBLE);
    }

    private void progressChanged(int progress, boolean setRecordImageViewAndShow) {
        progressChanged(progress, setRecordImageViewAndShow, -1);
    }

    /**
     * The label counts from 1. For example, progress 0 with max 4 shows "1/5". A callType below 0
     * means choose by state: START_AUTOPLAY while auto-playing, GENERAL otherwise.
     */
    private void progressChanged(int progress, boolean setRecordImageViewAndShow, int callType) {
        int progressMax = mPlayIndexControl_Sb.getMax();

        mPlayIndexInfo_Tv.setText(String.format("%d/%d", progress + 1, progressMax + 1));

        if (setRecordImageViewAndShow) {
            // index from new-event to old-event, because reversed order.
            int index = progressMax - progress;

            if (callType < 0) {
                callType = mIsAutoPlaying ? IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY : IMAGE_VIEW_CALL_TYPE_GENERAL;
            }

            setRecordImageViewAndShow(index, callType);
        }
    }

    /**
     * Entry point for opening the viewer at a list index, and it assumes at least one record
     * because it reads element 0. Delete and download stay disabled and the image stays hidden
     * until LoadImage finishes, and any zoom from the last record is reset.
     */
    private void setRecordImageViewAndShow(int index) {
        // hide for perform reset
        mIsSupportDelDeviceImageRecords = !TextUtils.isEmpty(mDeviceImageRecords.get(0).devicesRecordIndex);
        mRecordImageDelete_Ibtn.setVisibility(mIsSupportDelDeviceImageRecords ? View.VISIBLE : View.GONE);
        mRecordImageDelete_Ibtn.setEnabled(false);
        mRecordImageDownload_Ibtn.setEnabled(false);
        mRecordImage_Iv.setVisibility(View.INVISIBLE);
        ((PinchImageView) mRecordImage_Iv).reset();

        // setup progress
        int progressMax = mDeviceImageRecords.size() - 1;
        int progress = progressMax - index;

        // update if first call or have to update
        boolean forceUpdate = !(mPlayIndexControl_Sb.getMax() == progressMax && mPlayIndexControl_Sb.getProgress() == progress);

        mPlayIndexControl_Sb.setMax(progressMax);
        mPlayIndexControl_Sb.setProgress(progress);

        // the seek bar listener shows the record if progress changed, otherwise show it here
        progressChanged(progress, !forceUpdate);

        setRecordImageViewVisible(true);
    }

    /**
     * An index outside the list does nothing at all, and leaves the current index as it was.
     */
    private void setRecordImageViewAndShow(int index, int callType) {
        boolean continueNext = true;

        if (mDeviceImageRecords == null) {
            continueNext = false;

        } else if (index < 0 || index >= mDeviceImageRecords.size()) {
            continueNext = false;
        }

        if (continueNext) {
            if (callType != IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY) {
                // Play controls are shown only when there is more than one record to step through.
                // Auto-play steps leave them as they are.
                if (mDeviceImageRecords.size() > 1) {
                    mPlayControl_Llyt.setVisibility(View.VISIBLE);

                } else {
                    mPlayControl_Llyt.setVisibility(View.GONE);
                }
            }

            if (callType == IMAGE_VIEW_CALL_TYPE_GENERAL || callType == IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY) {
                DeviceImageRecord deviceImageRecord = mDeviceImageRecords.get(index);
                DeviceImageRecord.Picture picture = deviceImageRecord.picture;

                // The device name shown is the activity's action bar title.
                mRecordDeviceName_Tv.setText(mActivity.getSupportActionBar().getTitle());
                mRecordTime_Tv.setText(String.format("(%s) %s", deviceImageRecord.timezoneStr, deviceImageRecord.time2Locale));
                // Puts the record type in brackets and colours it with the event colour from
                // AppConfig, using an HTML font tag.
                mRecordType_Tv.setText(Common.fromHtml(String.format("[ %s ]", String.format("<font color=%s>%s</font>", Common.colorIntToHexString(AppConfig.getEventColor(mActivity, deviceImageRecord.type)), deviceImageRecord.type))));

                // During auto-play the previous image stays on screen with no spinner until the
                // next one arrives, unless the user is dragging the seek bar.
                if (callType == IMAGE_VIEW_CALL_TYPE_GENERAL || mIsPlayIndexControlling) {
                    mRecordImageLoading_Pb.setVisibility(View.VISIBLE);
                }

                if (mLoadImage != null) {
                    mHandler.removeCallbacks(mLoadImage);
                }

                mLoadImage = new LoadImage(getDeviceSn(), deviceImageRecord, callType);
                mHandler.postDelayed(mLoadImage, 333);
            }

            mCurrentRecordImageViewIndex = index;
        }
    }

    /**
     * Turning it on hides delete and download, starts the chain by showing the current position as
     * START_AUTOPLAY, and keeps the screen on. Turning it off brings the buttons back (delete only
     * when supported), refreshes the controls without reloading the image, and clears the
     * keep-screen-on flag. Zoom is reset in both cases.
     */
    private void switchAutoPlay(boolean on) {
        mIsAutoPlaying = on;

        if (mIsAutoPlaying) {
            mAutoPlayRecord_Ibtn.setBackgroundResource(R.mipmap.ic_pause_circle_outline);
            mRecordImageDelete_Ibtn.setVisibility(View.GONE);
            mRecordImageDownload_Ibtn.setVisibility(View.GONE);

            progressChanged(mPlayIndexControl_Sb.getProgress(), true, IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            mAutoPlayRecord_Ibtn.setBackgroundResource(R.mipmap.ic_play_circle_outline);
            mRecordImageDelete_Ibtn.setVisibility(mIsSupportDelDeviceImageRecords ? View.VISIBLE : View.GONE);
            mRecordImageDownload_Ibtn.setVisibility(View.VISIBLE);

            progressChanged(mPlayIndexControl_Sb.getProgress(), true, IMAGE_VIEW_CALL_TYPE_PAUSE_AUTOPLAY);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ((PinchImageView) mRecordImage_Iv).reset();
    }

    /**
     * The panel starts visible only in dev-debug builds. It can be opened later with the long
     * click on the records date label.
     */
    private void setupDeviceImageRecordDebugInfoView(View rootView) {
        mDeviceImageRecordDebugInfoView_Rlyt = (RelativeLayout) rootView.findViewById(R.id.rlyt_device_image_record_debug_info_view);

        mQueryRange_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_query_range);
        mQueryRangeTimezone_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_query_range_timezone);
        mQueryRangeTimezoneResult_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_query_range_timezone_result);
        mPreRecordTime_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_pre_record_time);
        mPreRecordTimeTimezone_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_pre_record_time_timezone);
        mPreRecordTimeTimezoneResult_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_pre_record_time_timezone_result);
        mNextRecordTime_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_next_record_time);
        mNextRecordTimeTimezone_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_next_record_time_timezone);
        mNextRecordTimeTimezoneResult_debug_Tv = (TextView) rootView.findViewById(R.id.debug_tv_next_record_time_timezone_result);

        rootView.findViewById(R.id.debug_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeviceImageRecordDebugInfoViewVisible(false);
            }
        });

        setDeviceImageRecordDebugInfoViewVisible(AppConfig.isDevDebug());
    }

    private void setDeviceImageRecordDebugInfoViewVisible(boolean visible) {
        if (mDeviceImageRecordDebugInfoView_Rlyt != null) {
            mDeviceImageRecordDebugInfoView_Rlyt.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the query strings as sent, the device offset, and the same two instants written out
     * again in the device's offset zone. When the device has an offset the strings are parsed as
     * GMT, matching how the query range is built.
     */
    private void setDeviceImageRecordDebugInfoQueryRangeRelated(String queryStartTime, String queryEndTime, String gmtOffsetStr) {
        if (mQueryRange_debug_Tv != null && mQueryRangeTimezone_debug_Tv != null & mQueryRangeTimezoneResult_debug_Tv != null) {
            mQueryRange_debug_Tv.setText(String.format("%s~%s", queryStartTime, queryEndTime));
            mQueryRangeTimezone_debug_Tv.setText(gmtOffsetStr);
            TimeZone displayTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? gmtOffsetStr : null, true);
            TimeZone dataTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? "GMT" : null, true);
            Calendar calendar = Calendar.getInstance(displayTz);
            calendar.setTime(RecordRangeManager.parseDateTime(queryStartTime, dataTz, 0));
            Calendar endCalendar = Calendar.getInstance(displayTz);
            endCalendar.setTime(RecordRangeManager.parseDateTime(queryEndTime, dataTz, 0));
            mQueryRangeTimezoneResult_debug_Tv.setText(String.format("%s~%s", RecordRangeManager.formatToSec(calendar), RecordRangeManager.formatToSec(endCalendar)));
        }
    }

    /**
     * Shows the previous and next record times the server returned, each also written out in the
     * device's zone. A null time blanks its fields, while the offset fields are always filled.
     */
    private void setDeviceImageRecordDebugInfoPreNextRecordRelated(Calendar preRecordTime, Calendar nextRecordTime, String gmtOffsetStr) {
        if (mPreRecordTime_debug_Tv != null && mPreRecordTimeTimezone_debug_Tv != null & mPreRecordTimeTimezoneResult_debug_Tv != null
                && mNextRecordTime_debug_Tv != null && mNextRecordTimeTimezone_debug_Tv != null & mNextRecordTimeTimezoneResult_debug_Tv != null) {
            TimeZone displayTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? gmtOffsetStr : null, true);
            TimeZone dataTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? "GMT" : null, true);

            if (preRecordTime != null) {
                String dateTimeStr = RecordRangeManager.formatToSec(preRecordTime);
                mPreRecordTime_debug_Tv.setText(dateTimeStr);

                Calendar calendar = Calendar.getInstance(displayTz);
                calendar.setTime(RecordRangeManager.parseDateTime(dateTimeStr, dataTz, 0));
                mPreRecordTimeTimezoneResult_debug_Tv.setText(RecordRangeManager.formatToSec(calendar));

            } else {
                mPreRecordTime_debug_Tv.setText("");
                mPreRecordTimeTimezoneResult_debug_Tv.setText("");
            }

            mPreRecordTimeTimezone_debug_Tv.setText(gmtOffsetStr);

            if (nextRecordTime != null) {
                String dateTimeStr = RecordRangeManager.formatToSec(nextRecordTime);
                mNextRecordTime_debug_Tv.setText(dateTimeStr);

                Calendar calendar = Calendar.getInstance(displayTz);
                calendar.setTime(RecordRangeManager.parseDateTime(dateTimeStr, dataTz, 0));
                mNextRecordTimeTimezoneResult_debug_Tv.setText(RecordRangeManager.formatToSec(calendar));

            } else {
                mNextRecordTime_debug_Tv.setText("");
                mNextRecordTimeTimezoneResult_debug_Tv.setText("");
            }

            mNextRecordTimeTimezone_debug_Tv.setText(gmtOffsetStr);
        }
    }

    /**
     * Only swipes are used; a touch down needs no action.
     */
    @Override
    public void onActionDown() {
    }

    /**
     * A left swipe moves to a higher list index through the hidden next button. Swipes are ignored
     * while auto-playing so they do not fight the timed steps.
     */
    @Override
    public void onLeftSwipe() {
        if (mIsAutoPlaying == false) {
            mLoadNextRecord_Ibtn.performClick();
        }
    }

    @Override
    public void onRightSwipe() {
        if (mIsAutoPlaying == false) {
            mLoadPrevRecord_Ibtn.performClick();
        }
    }


    /**
     * The host must implement FragmentInteractionListener, or a RuntimeException is thrown, and
     * must be a DeviceActivity for the cast. Preferences and FileUtil are created here because the
     * adapter constructors and setListLayout read them during onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onAttach"));

        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }

        mActivity = (DeviceActivity) context;
        mActivityListener = (FragmentInteractionListener) context;
        mAppSharedPreferences = new AppSharedPreferences(context);
        mFileUtil = new FileUtil(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onCreate"));

        // action bar will create menu item
        setHasOptionsMenu(true);
    }

    /**
     * Order matters here. The viewer and UI helpers are set up from the activity first. Both
     * adapters must exist before setListLayout, which pushes data into one of them. The debug
     * panel is set up last, from the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onCreateView"));

        setupRecordImageView();
        initUiModule();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_image_record, container, false);

        View noRecordsView = rootView.findViewById(R.id.emptyview_no_record);
        mRecordsDate_Tv = (TextView) rootView.findViewById(R.id.tv_records_date);

        // The long-click callback given to CustomGestures opens the debug panel.
        new CustomGestures(mRecordsDate_Tv).bind6UpClickAndLongClick(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setDeviceImageRecordDebugInfoViewVisible(true);
                return true;
            }
        });

        mLoadingRecords_Pb = (ProgressBar) rootView.findViewById(R.id.pb_loading_records);
        mReloadRecords_Ibtn = (ImageButton) rootView.findViewById(R.id.ibtn_reload_records);

        mReloadRecords_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the range around the current reference date, so a failed or stale load
                // can be tried again by hand.
                loadRecords(RecordRangeManager.getDateRange(mRecordsReferenceDate, getDeviceTimeZone()));
            }
        });

        mLoadPrevDateRecords_Ibtn = (ImageButton) rootView.findViewById(R.id.ibtn_load_prev_date_records);

        mLoadPrevDateRecords_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // find prev from current
                if (mPrevRecordTime != null) {
                    // Loads the range around the nearest earlier record. The button is invisible
                    // whenever mPrevRecordTime is null, so this check only guards against a stale
                    // click.
                    loadRecords(RecordRangeManager.getDateRange(mPrevRecordTime, getDeviceTimeZone()));
                }
            }
        });

        mLoadNextDateRecords_Ibtn = (ImageButton) rootView.findViewById(R.id.ibtn_load_next_date_records);

        mLoadNextDateRecords_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no later record, the next-date button reloads the current range,
                // which is why it stays visible after every successful load.
                if (mNextRecordTime != null) {
                    loadRecords(RecordRangeManager.getDateRange(mNextRecordTime, getDeviceTimeZone()));
                } else {
                    loadRecords(RecordRangeManager.getDateRange(mRecordsReferenceDate, getDeviceTimeZone()));
                }
            }
        });

        // Adapters are built with savedInstanceState only so that they can call the fragment's
        // getLayoutInflater.
        mDeviceImageRecordListAdapter = new DeviceImageRecordListAdapter(savedInstanceState, false);
        mDeviceImageRecordList_Lv = (ListView) rootView.findViewById(R.id.lv_device_image_record_list);
        // Both views share one empty view, so the no-records message shows for whichever layout is
        // active.
        mDeviceImageRecordList_Lv.setEmptyView(noRecordsView);
        mDeviceImageRecordList_Lv.setOnItemClickListener(mOnItemClickListener);
        mDeviceImageRecordList_Lv.setOnItemLongClickListener(mOnItemLongClickListener);
        mDeviceImageRecordList_Lv.setAdapter(mDeviceImageRecordListAdapter);
        mDeviceImageRecordGridAdapter = new DeviceImageRecordListAdapter(savedInstanceState, true);
        mDeviceImageRecordList_Gv = (GridView) rootView.findViewById(R.id.gv_device_image_record_list);
        mDeviceImageRecordList_Gv.setEmptyView(noRecordsView);
        mDeviceImageRecordList_Gv.setOnItemClickListener(mOnItemClickListener);
        mDeviceImageRecordList_Gv.setOnItemLongClickListener(mOnItemLongClickListener);
        mDeviceImageRecordList_Gv.setAdapter(mDeviceImageRecordGridAdapter);

        setListLayout(mAppSharedPreferences.getImageRecordListGridviewFlagFromSharedPreferences());

        setupDeviceImageRecordDebugInfoView(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onActivityCreated"));

        // From here on, setUserVisibleHint calls trigger onUserVisible and onUserInvisible
        // directly.
        mIsActivityCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onStart"));
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onResume"));

        // Runs the visible path only when the fragment is both marked visible to the user and has
        // its activity created. onPause mirrors this with the invisible path.
        if (isUserVisible()) {
            onUserVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onPause"));

        if (isUserVisible()) {
            onUserInvisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onStop"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onDestroyView"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onDestroy"));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("LifeCycle", String.format("%s --> %s", LOG_TAG, "onDetach"));

        // Only the listener is cleared; mActivity still points at the old host after this.
        mActivityListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_device_image_record_options, menu);

        // The rotate group starts hidden.
        menu.setGroupVisible(R.id.action_rotate_images, false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_snapshot:
                snapshot();
                break;

            case R.id.action_toggle_view:
                // Switches to the other layout and saves the choice.
                setListLayout(mUseGridView == false);
                break;

            case R.id.action_rotate_images_vertical:
                // Each adapter flips its own value and saves it, and only the adapter for the
                // visible layout redraws. For example, if both start at 1, both become -1.
                mDeviceImageRecordListAdapter.toggleRotateImagesY(mUseGridView == false);
                mDeviceImageRecordGridAdapter.toggleRotateImagesY(mUseGridView == true);
                break;

            case R.id.action_rotate_images_horizontal:
                mDeviceImageRecordListAdapter.toggleRotateImagesX(mUseGridView == false);
                mDeviceImageRecordGridAdapter.toggleRotateImagesX(mUseGridView == true);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Firmware number of the current device, -1 until getDeviceConfig finds it in the device list.
     * It enables the snapshot menu item and is sent with the snapshot command.
     */
    private int mFwNumber = -1;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Get the menu item.
        MenuItem snapshotMenuItem = menu.findItem(R.id.action_snapshot);
        // getDeviceConfig calls invalidateOptionsMenu after it sets mFwNumber, which runs this
        // again and enables the item.
        snapshotMenuItem.setEnabled(mFwNumber != -1);
    }

    /**
     * Visibility changes that arrive before onActivityCreated are dropped here; onResume then
     * handles them through isUserVisible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (mIsActivityCreated == true) {
            if (isVisibleToUser == true) {
                onUserVisible();

            } else {
                onUserInvisible();
            }
        }
    }

    private boolean isUserVisible() {
      return(getUserVisibleHint() == true && mIsActivityCreated == true);
    }

    private void onUserVisible() {
        refresh(true);
    }

    /**
     * Stops auto-play, which also clears the keep-screen-on flag, and passes null to the delete
     * helper so that any open confirm dialog is dismissed.
     */
    private void onUserInvisible() {
        if (mIsAutoPlaying) {
            switchAutoPlay(false);
        }

        showRecordDeleteConfirmDialogIfNeed(null);
    }

    /**
     * Stores the date as the new reference date and shows its day in the device's zone. The date
     * is formatted to seconds and then parsed as GMT when the device has an offset, which matches
     * how the query range is built. Null hides the label, as during a snapshot.
     */
    private void setRecordsDateText(Calendar date) {
        if (date != null) {
            mRecordsReferenceDate = date;
            String gmtOffsetStr = getDeviceTimeZone();
            TimeZone displayTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? gmtOffsetStr : null, true);
            TimeZone dataTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? "GMT" : null, true);
            Calendar calendar = Calendar.getInstance(displayTz);
            calendar.setTime(RecordRangeManager.parseDateTime(RecordRangeManager.formatToSec(date), dataTz, 0));

            mRecordsDate_Tv.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(RecordRangeManager.updateCalendar(calendar).getTime()));
            mRecordsDate_Tv.setVisibility(View.VISIBLE);

        } else {
            mRecordsDate_Tv.setVisibility(View.GONE);
        }
    }

    /**
     * While processing, a spinner takes the place of the reload button. Only the list-records
     * callback puts the button back.
     */
    private void setReloadRecordsBtnStatus(boolean processing) {
        if (processing) {
            mReloadRecords_Ibtn.setVisibility(View.GONE);
            mLoadingRecords_Pb.setVisibility(View.VISIBLE);

        } else {
            mReloadRecords_Ibtn.setVisibility(View.VISIBLE);
            mLoadingRecords_Pb.setVisibility(View.GONE);
        }
    }

    private Handler mHandler = new Handler();

    /**
     * The old serial is read before mDevice is replaced, so the two serials show whether the host
     * switched devices. Nothing reloads while the viewer is open, so the list is not replaced
     * under it. An empty serial tells the host the device is incomplete.
     */
    private void refresh(boolean checkInterval) {
        String _deviceSn = getDeviceSn();
        mDevice = mActivity.getDevice();

        String deviceSn = getDeviceSn();

        if (!TextUtils.isEmpty(deviceSn)) {
            getDeviceConfig(deviceSn);

            if (isRecordImageViewVisible() == false) {
                String gmtOffsetStr = getDeviceTimeZone();
                // Current time, in GMT when the device has an offset. It is the default reference
                // date and the instant compared against the end of the current range.
                Calendar recordRangeBaseTime = Calendar.getInstance(RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? "GMT" : null, true));

                if (mRecordsReferenceDate == null) {
                    mRecordsReferenceDate = recordRangeBaseTime;
                }

                // reload current time range if device not changed
                Map<String, Calendar> dateRange = RecordRangeManager.getDateRange(mRecordsReferenceDate, gmtOffsetStr);

                long currMillis = System.currentTimeMillis();

                if (!deviceSn.equals(_deviceSn)) {
                    // For a new device, a positive last-record time loads the day of that record.
                    // Otherwise the prev and next state and both adapters are cleared, and today
                    // in the device's zone is loaded.
                    long deviceRecord = mDevice.record;

                    if (deviceRecord > 0) {
                        recordRangeBaseTime.setTimeInMillis(RecordRangeManager.convertToMillis(deviceRecord));
                        loadRecords(RecordRangeManager.getDateRange(recordRangeBaseTime, gmtOffsetStr));

                    } else {
                        mPrevRecordTime = null;
                        mNextRecordTime = null;
                        mLoadPrevDateRecords_Ibtn.setVisibility(View.INVISIBLE);
                        mLoadNextDateRecords_Ibtn.setVisibility(View.INVISIBLE);
                        mDeviceImageRecordListAdapter.clearData();
                        mDeviceImageRecordGridAdapter.clearData();

                        loadRecords(RecordRangeManager.getDateRange(Calendar.getInstance(RecordRangeManager.createTimeZone(gmtOffsetStr, true)), gmtOffsetStr));
                    }

                } else if (!checkInterval || recordRangeBaseTime.compareTo(dateRange.get("endTime")) <= 0 && currMillis - mPrevRefreshTimeMillis > DEVICE_IMAGES_UPDATE_INTERVAL) {
                    loadRecords(dateRange);
                }

                // Updated on every pass that reaches this point, whether or not a load ran, so the
                // 60 s gap counts from the latest refresh call.
                mPrevRefreshTimeMillis = currMillis;
            }

        } else {
            if (mActivityListener != null) {
                mActivityListener.onDeviceIsIncomplete();
            }
        }
    }

    /**
     * Loads the range around the current GMT time. It is posted 10 s after a snapshot command
     * completes, so the new image can appear in the list.
     */
    private Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            String gmtOffsetStr = getDeviceTimeZone();
            Calendar recordRangeBaseTime = Calendar.getInstance(RecordRangeManager.createTimeZone(gmtOffsetStr, true));
            loadRecords(RecordRangeManager.getDateRange(Calendar.getInstance(TimeZone.getTimeZone("GMT")), gmtOffsetStr));
        }
    };

    private long mPrevRefreshTimeMillis = System.currentTimeMillis();
    /**
     * Minimum gap, in milliseconds, between automatic reloads of the same device's range in
     * refresh.
     */
    private static final long DEVICE_IMAGES_UPDATE_INTERVAL = 60 * 1000;

    /**
     * Removes any pending delayed refresh and cancels any earlier snapshot request before sending
     * a new command.
     */
    private void snapshot() {
        String deviceSn = getDeviceSn();

        if (!TextUtils.isEmpty(deviceSn)) {
            mHandler.removeCallbacks(mRefresh);
            Cloud.cancelAsyncReq(mCmdTriggerSnapshotReq);
            mCmdTriggerSnapshotReq = cmdTriggerSnapshot(deviceSn);
        }
    }

    private void loadRecords(Map<String, Calendar> dateRange) {
        String deviceSn = getDeviceSn();

        if (!TextUtils.isEmpty(deviceSn)) {
            _loadRecords(dateRange, deviceSn);
        }
    }

    /**
     * Expects a map with "startTime" and "endTime" keys. The end time becomes the reference date
     * and the date label, and any list request in flight is cancelled before the new one starts.
     */
    private void _loadRecords(Map<String, Calendar> dateRange, String deviceSn) {
        Calendar startTime = dateRange.get("startTime"), endTime = dateRange.get("endTime");

        setRecordsDateText(endTime);
        Cloud.cancelAsyncReq(mGetDeviceImageRecordsReq);
        mGetDeviceImageRecordsReq = getDeviceImageRecords(deviceSn, startTime, endTime);
    }

    /**
     * Stamp of the most recent LoadImage run. Image callbacks carrying any other stamp return
     * without touching the viewer, so a late older image cannot overwrite a newer one.
     */
    private long mGetDeviceImageReqId = System.currentTimeMillis();

    /**
     * Captures the serial, record and call type when it is scheduled, so a delayed run loads the
     * record chosen at that moment even if the selection changes later.
     */
    private class LoadImage implements Runnable {
        private final DeviceImageRecord deviceImageRecord;
        private final String deviceSn;
        private final int callType;

        public LoadImage(String _deviceSn, DeviceImageRecord _deviceImageRecord, int _callType) {
            deviceSn = _deviceSn;
            deviceImageRecord = _deviceImageRecord;
            callType = _callType;
        }

        @Override
        public void run() {
            final long getDeviceImageReqId = System.currentTimeMillis();
            mGetDeviceImageReqId = getDeviceImageReqId;

            mRecordImageDelete_Ibtn.setEnabled(false);
            mRecordImageDownload_Ibtn.setEnabled(false);

            DeviceImageRecord.Picture deviceImageRecordPicture = deviceImageRecord.picture;

            // On success the bitmap is shown; on failure a default picture and a toast are shown.
            // In both cases delete and download are enabled again and the spinner is hidden.
            FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap r) {
                    if (getDeviceImageReqId == mGetDeviceImageReqId) {
                        if (e == null) {
                            mRecordImage_Iv.setImageBitmap(r);

                        } else {
                            mRecordImage_Iv.setImageResource(R.mipmap.default_device_picture);
                            mToast.show(getString(R.string.api_err_msg_get_image_fail));
                        }

                        mRecordImageDelete_Ibtn.setEnabled(true);
                        mRecordImageDownload_Ibtn.setEnabled(true);
                        mRecordImageLoading_Pb.setVisibility(View.INVISIBLE);
                        mRecordImage_Iv.setVisibility(View.VISIBLE);

                        // Moves auto-play forward one step through the seek bar listener, which
                        // schedules the next load. For example, with 3 records (max 2) progress
                        // goes 0, 1, 2, and at 2 the check 3 <= 2 fails and auto-play stops.
                        // Auto-play also stops if the viewer has been closed.
                        if (callType == IMAGE_VIEW_CALL_TYPE_START_AUTOPLAY) {
                            if (mPlayIndexControl_Sb.getProgress() + 1 <= mPlayIndexControl_Sb.getMax() && isRecordImageViewVisible()) {
                                if (mIsAutoPlaying && !mIsPlayIndexControlling) {
                                    mPlayIndexControl_Sb.setProgress(mPlayIndexControl_Sb.getProgress() + 1);
                                }
                            } else {
                                // stop auto play
                                switchAutoPlay(false);
                            }
                        }
                    }
                }
            };

            // A record whose pic was a string is fetched by file path, and any other record by
            // year, date and file name. Both cache to a file keyed by serial, GMT time and type.
            if (!TextUtils.isEmpty(deviceImageRecordPicture.filePath)) {
                Cloud.getDeviceImageAsync(deviceImageRecordPicture.filePath, callback, mActivity,
                        FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));

            } else {
                Cloud.getDeviceImageAsync(deviceSn, deviceImageRecordPicture.year, deviceImageRecordPicture.date, deviceImageRecordPicture.fileName, callback, mActivity,
                        FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));
            }
        }
    }

    /**
     * Shows the spinner and clears both adapters, which also empties the shared record list if the
     * active adapter holds it, before the request is sent. The reload button comes back when the
     * callback finishes, whatever the outcome.
     */
    private Future<Response<JsonObject>> getDeviceImageRecords(String sn, Calendar startTime, Calendar endTime) {
        final String EMPTY = "";
        final String PRE_RECORD_TIME = "preRecordTime";
        final String NEXT_RECORD_TIME = "nextRecordTime";

        setReloadRecordsBtnStatus(true);
        mDeviceImageRecordListAdapter.clearData();
        mDeviceImageRecordGridAdapter.clearData();

        final String gmtOffsetStr = getDeviceTimeZone();
        // The GMT zone when the device has an offset, so prev/next times are parsed as GMT like
        // the query range.
        final TimeZone dataTz = RecordRangeManager.createTimeZone(!TextUtils.isEmpty(gmtOffsetStr) ? "GMT" : null, true);
        final String queryStartTime = RecordRangeManager.formatToSec(startTime);
        final String queryEndTime = RecordRangeManager.formatToSec(endTime);

        setDeviceImageRecordDebugInfoQueryRangeRelated(queryStartTime, queryEndTime, gmtOffsetStr);

        return Cloud.getDeviceImageRecordsAsync(sn, queryStartTime, queryEndTime, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                // resMessage stays empty on success and on exceptions. Otherwise it holds the
                // server message and is shown as a toast at the end.
                String resMessage = EMPTY;
                boolean updateData = false;

                if (e == null) {
                    JsonObject resResult = r.getResult();

                    Log.d(LOG_TAG, String.format("resResult: %s", resResult));

                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            resMessage = EMPTY;
                            JsonObject resOthers = Cloud.getOthers(resResult);

                            if (resOthers != null) {
                                JsonObject devicesRecordObj = resOthers.has(DeviceImageRecord.DEVICES_RECORD) ? resOthers.getAsJsonObject(DeviceImageRecord.DEVICES_RECORD) : null;
                                // A missing or JSON-null field becomes an empty string, which
                                // leaves the matching time null.
                                String preRecord = resOthers.has(PRE_RECORD_TIME) ? !resOthers.get(PRE_RECORD_TIME).isJsonNull() ? resOthers.get(PRE_RECORD_TIME).getAsString() : EMPTY : EMPTY;
                                String nextRecord = resOthers.has(NEXT_RECORD_TIME) ? !resOthers.get(NEXT_RECORD_TIME).isJsonNull() ? resOthers.get(NEXT_RECORD_TIME).getAsString() : EMPTY : EMPTY;
                                mPrevRecordTime = null;
                                mNextRecordTime = null;

                                if (!TextUtils.isEmpty(preRecord)) {
                                    Calendar calendar = Calendar.getInstance(dataTz);
                                    calendar.setTime(RecordRangeManager.parseDateTime(preRecord, dataTz, 0));
                                    mPrevRecordTime = calendar;
                                }

                                mLoadPrevDateRecords_Ibtn.setVisibility(mPrevRecordTime != null ? View.VISIBLE : View.INVISIBLE);

                                if (!TextUtils.isEmpty(nextRecord)) {
                                    Calendar calendar = Calendar.getInstance(dataTz);
                                    calendar.setTime(RecordRangeManager.parseDateTime(nextRecord, dataTz, 0));
                                    mNextRecordTime = calendar;
                                }

                                // Always shown after a successful response, because with no next
                                // time the button reloads the current range.
                                mLoadNextDateRecords_Ibtn.setVisibility(View.VISIBLE);

                                List<DeviceImageRecord> deviceImageRecords = new ArrayList<DeviceImageRecord>();

                                if (devicesRecordObj != null) {
                                    // Builds one record per entry of devicesRecord, in the order
                                    // the response lists them, each converted with the device's
                                    // offset.
                                    for (Map.Entry<String, JsonElement> entry: devicesRecordObj.entrySet()) {
                                        JsonObject deviceObj = entry.getValue().getAsJsonObject();
                                        deviceImageRecords.add(new DeviceImageRecord(deviceObj, gmtOffsetStr));
                                    }
                                }

                                // Both mDeviceImageRecords and the active adapter now take the new
                                // list. A failed or non-success response leaves the lists empty
                                // after the clear above.
                                updateDeviceImageRecordAdapterData(deviceImageRecords);
                                updateData = true;
                            }
                        }
                    }

                } else {
                    e.printStackTrace();
                }

                if (updateData) {
                    setDeviceImageRecordDebugInfoPreNextRecordRelated(mPrevRecordTime, mNextRecordTime, gmtOffsetStr);

                } else {
                    setDeviceImageRecordDebugInfoPreNextRecordRelated(null, null, gmtOffsetStr);
                }

                mToast.show(resMessage);
                setReloadRecordsBtnStatus(false);
            }
        }, mActivity);
    }

    /**
     * The processing screen blocks input until the callback hides it. The server is told which
     * record to delete by its devicesRecordIndex.
     */
    private Future<Response<JsonObject>> delDeviceImageRecords(String sn,
            final DeviceImageRecord deviceImageRecord) {
        final String EMPTY = "";

        mProcessingScreen.show();

        return Cloud.delDeviceImageRecordsAsync(sn, deviceImageRecord.devicesRecordIndex,
                new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> r) {
                        String resMessage = EMPTY;

                        if (e == null) {
                            Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                            JsonObject resResult = r.getResult();
                            resMessage = Cloud.getMessage(resResult);

                            if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                                if (Cloud.isSuccess(resResult)) {
                                    resMessage = EMPTY;

                                    // remove deleted item from list
                                    int index = mDeviceImageRecords.indexOf(deviceImageRecord);

                                    // DeviceImageRecord does not override equals, so this removes
                                    // the exact object that was passed in.
                                    mDeviceImageRecords.remove(deviceImageRecord);
                                    updateDeviceImageRecordAdapterData(mDeviceImageRecords);

                                    // Only when the delete came from the open viewer does it move
                                    // on to a nearby record, or close the viewer once the list is
                                    // empty.
                                    if (isRecordImageViewVisible()) { // check if from view perform
                                        if (mDeviceImageRecords.size() > 0) {
                                            int lastIndex = mDeviceImageRecords.size() - 1;
                                            setRecordImageViewAndShow(index < lastIndex ? index : lastIndex);

                                        } else {
                                            setRecordImageViewVisible(false);
                                        }
                                    }
                                }
                            }

                        } else {
                            e.printStackTrace();
                        }

                        mToast.show(resMessage);
                        mProcessingScreen.hide();
                    }
                }, mActivity);
    }

    /**
     * Hides the date label, shows the spinner and clears the lists before sending the command.
     * Whatever the outcome, the callback schedules mRefresh 10 s later, and that load's callback
     * is what restores the reload button.
     */
    private Future<Response<JsonObject>> cmdTriggerSnapshot(String sn) {
        final String EMPTY = "";

        setRecordsDateText(null);
        setReloadRecordsBtnStatus(true);
        // The lists are emptied for the reload, and with them the records an open viewer walks,
        // so the viewer closes first.
        setRecordImageViewVisible(false);
        mDeviceImageRecordListAdapter.clearData();
        mDeviceImageRecordGridAdapter.clearData();

        return Cloud.cmdTriggerSnapshotAsync(sn, mFwNumber, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = EMPTY;

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            resMessage = EMPTY;
                        }
                    }

                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mHandler.removeCallbacks(mRefresh);
                mHandler.postDelayed(mRefresh, 10 * 1000);
            }
        }, mActivity);
    }

    /**
     * Fetches the whole device list and stops at the entry whose serial matches. A list without a
     * match leaves mFwNumber as it was. Only exceptions produce the config-failure toast.
     */
    private Future<Response<JsonObject>> getDeviceConfig(final String deviceSn) {
        final String EMPTY = "";

        return Cloud.getDeviceListAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = EMPTY, message = getString(R.string.api_err_msg_get_device_config_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (!Cloud.reloginIfNeed(mActivity, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            JsonObject devicesObj = Cloud.getOthers(resResult);

                            if (devicesObj != null) {
                                for (Map.Entry<String, JsonElement> entry: devicesObj.entrySet()) {
                                    JsonObject deviceObj = entry.getValue().getAsJsonObject();
                                    Device device = new Device(deviceObj);

                                    if (deviceSn.equals(device.sn)) {
                                        mFwNumber = device.getFwNumber();
                                        // call to update menu item status
                                        mActivity.invalidateOptionsMenu();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    e.printStackTrace();
                    mToast.show(message);
                }
            }
        }, mActivity);
    }

    /**
     * Shows a confirm dialog when the serial and the record's devicesRecordIndex are both present.
     * Any other call, including null, dismisses the dialog stored last, which is how
     * onUserInvisible closes it.
     */
    private void showRecordDeleteConfirmDialogIfNeed(final DeviceImageRecord deviceImageRecord) {
        final String deviceSn = getDeviceSn();

        if (!TextUtils.isEmpty(deviceSn) && deviceImageRecord != null && !TextUtils.isEmpty(deviceImageRecord.devicesRecordIndex)) {
            mRecordDeleteConfirmDialog = new AlertDialog.Builder(mActivity).setMessage(String.format(
                    getString(R.string.dlg_content_record_delete_confirm), deviceImageRecord.time2Locale))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delDeviceImageRecords(deviceSn, deviceImageRecord);
                        }
                    }).setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            // Button labels are set in the on-show listener because the dialog's buttons can only
            // be fetched once it is shown; this keeps them in their own case.
            mRecordDeleteConfirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });

            mRecordDeleteConfirmDialog.show();

        } else {
            if (mRecordDeleteConfirmDialog != null) {
                mRecordDeleteConfirmDialog.dismiss();
            }
        }
    }

    /**
     * Null when there is no device, and callers check with TextUtils.isEmpty before using it.
     */
    private String getDeviceSn() {
        return mDevice != null ? mDevice.sn : null;
    }

    /**
     * The device's GMT offset string, or null. An empty offset switches the time handling in
     * DeviceImageRecord and in the range helpers.
     */
    private String getDeviceTimeZone() {
        return mDevice != null ? mDevice.timezone : null;
    }

    /**
     * One class serves both layouts: the grid shows only the picture, while the list adds
     * timezone, time and a coloured type. Image flips are stored as +1 or -1 and applied as view
     * scale factors.
     */
    private class DeviceImageRecordListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflator;
        private boolean mUseGridView;
        private List<DeviceImageRecord> mListData = new ArrayList<DeviceImageRecord>();
        /**
         * Applied through setScaleX and setScaleY, so -1 mirrors the picture along that axis and 1
         * leaves it as it is.
         */
        private int mRotateImagesX, mRotateImagesY;

        class ViewHolder {
            ImageView deviceImageRecordPictur_Iv;
            LinearLayout deviceImageRecord_Llyt;
            TextView deviceImageRecordType_Tv, deviceImageRecordTimezone_Tv, deviceImageRecordTime_Tv;
        }

        class GridViewHolder {
            RelativeLayout deviceImageRecord_Rlyt;
            ImageView deviceImageRecordPictur_Iv;
        }

        /**
         * Reads mAppSharedPreferences from the enclosing fragment, so it can only be built after
         * onAttach.
         */
        public DeviceImageRecordListAdapter(Bundle savedInstanceState, boolean useGridView) {
            mLayoutInflator = getLayoutInflater(savedInstanceState);
            mUseGridView = useGridView;

            mRotateImagesX = mAppSharedPreferences.getImageRotateXFromSharedPreferences();
            mRotateImagesY = mAppSharedPreferences.getImageRotateYFromSharedPreferences();
        }

        public DeviceImageRecordListAdapter(Context context, boolean useGridView) {
            mLayoutInflator = LayoutInflater.from(context);
            mUseGridView = useGridView;

            mRotateImagesX = mAppSharedPreferences.getImageRotateXFromSharedPreferences();
            mRotateImagesY = mAppSharedPreferences.getImageRotateYFromSharedPreferences();
        }

        public List<DeviceImageRecord> getData() {
            return mListData;
        }

        public boolean isGridView() {
            return mUseGridView;
        }

        public int getRotateImagesX() {
            return mRotateImagesX;
        }

        public int getRotateImagesY() {
            return mRotateImagesY;
        }

        public void toggleRotateImagesX() {
            toggleRotateImagesX(true);
        }

        public void toggleRotateImagesX(boolean notifyDataChanged) {
            // Any positive value becomes -1 and anything else becomes 1. For example, a stored 0
            // becomes 1 on the first toggle.
            mRotateImagesX = mRotateImagesX > 0 ? -1 : 1;

            mAppSharedPreferences.saveImageRotateXToSharedPreferences(mRotateImagesX);

            if (notifyDataChanged) {
                notifyDataChanged();
            }
        }

        public void toggleRotateImagesY() {
            toggleRotateImagesY(true);
        }

        public void toggleRotateImagesY(boolean notifyDataChanged) {
            mRotateImagesY = mRotateImagesY > 0 ? -1 : 1;

            mAppSharedPreferences.saveImageRotateYToSharedPreferences(mRotateImagesY);

            if (notifyDataChanged) {
                notifyDataChanged();
            }
        }

        /**
         * Clears the held list in place, which may be the fragment's shared list, and then swaps
         * in a new empty list and notifies.
         */
        public void clearData() {
            mListData.clear();
            setData(new ArrayList<DeviceImageRecord>());
        }

        public void setData(List<DeviceImageRecord> deviceImageRecordList) {
            setData(deviceImageRecordList, true);
        }

        /**
         * Keeps the given reference with no copy, so later changes the caller makes to the list
         * show up here.
         */
        public void setData(List<DeviceImageRecord> deviceImageRecordList, boolean notifyDataChanged) {
            mListData = deviceImageRecordList;

            if (notifyDataChanged) {
                notifyDataChanged();
            }
        }

        public void appendData(List<DeviceImageRecord> deviceImageRecordList) {
            appendData(deviceImageRecordList, true);
        }

        /**
         * Adds to the list currently held, which may be a list the fragment also holds.
         */
        public void appendData(List<DeviceImageRecord> deviceImageRecordList, boolean notifyDataChanged) {
            mListData.addAll(deviceImageRecordList);

            if (notifyDataChanged) {
                notifyDataChanged();
            }
        }

        public void notifyDataChanged() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the list instead of throwing.
            return position >= 0 && position < getCount() ? mListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceImageRecord deviceImageRecord = (DeviceImageRecord) getItem(position);
            DeviceImageRecord.Picture deviceImageRecordPicture = deviceImageRecord.picture;
            ViewHolder viewHolder = null;
            GridViewHolder gridViewHolder = null;
            int eventColor = AppConfig.getEventColor(mActivity, deviceImageRecord.type);
            String deviceSn = getDeviceSn();

            if (isGridView()) {
                if (convertView == null) {
                    convertView = mLayoutInflator.inflate(R.layout.item_device_image_record_grid,
                        parent, false);
                    gridViewHolder = new GridViewHolder();
                    gridViewHolder.deviceImageRecord_Rlyt = (RelativeLayout) convertView.findViewById(R.id.rlyt_device_image_record);
                    gridViewHolder.deviceImageRecordPictur_Iv = (ImageView) convertView.findViewById(R.id.iv_device_image_record_picture);

                    convertView.setTag(gridViewHolder);

                } else {
                    gridViewHolder = (GridViewHolder) convertView.getTag();
                }

                // Scale is set again on every bind because recycled views may carry the other
                // flip.
                gridViewHolder.deviceImageRecordPictur_Iv.setScaleX(mRotateImagesX);
                gridViewHolder.deviceImageRecordPictur_Iv.setScaleY(mRotateImagesY);

                // The same two fetch forms as LoadImage, except that the Cloud helper writes the
                // result straight into the row's image view.
                if (!TextUtils.isEmpty(deviceImageRecordPicture.filePath)) {
                    Cloud.getDeviceImageAsync(deviceImageRecordPicture.filePath, mActivity, gridViewHolder.deviceImageRecordPictur_Iv,
                            FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));

                } else {
                    Cloud.getDeviceImageAsync(deviceSn, deviceImageRecordPicture.year, deviceImageRecordPicture.date, deviceImageRecordPicture.fileName,
                            mActivity, gridViewHolder.deviceImageRecordPictur_Iv,
                            FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));
                }
            } else {
                if (convertView == null) {
                    convertView = mLayoutInflator.inflate(R.layout.item_device_image_record,
                            parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.deviceImageRecord_Llyt = (LinearLayout) convertView.findViewById(R.id.llyt_device_image_record);
                    viewHolder.deviceImageRecordPictur_Iv = (ImageView) convertView.findViewById(R.id.iv_device_image_record_picture);
                    viewHolder.deviceImageRecordTimezone_Tv = (TextView) convertView.findViewById(R.id.tv_device_image_record_timezone);
                    viewHolder.deviceImageRecordTime_Tv = (TextView) convertView.findViewById(R.id.tv_device_image_record_time);
                    viewHolder.deviceImageRecordType_Tv = (TextView) convertView.findViewById(R.id.tv_device_image_record_type);

                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Timezone, local time and coloured type are set again on every bind, so recycled
                // rows never keep the text of another record.
                viewHolder.deviceImageRecordTimezone_Tv.setText(deviceImageRecord.timezoneStr);
                viewHolder.deviceImageRecordTime_Tv.setText(deviceImageRecord.time2Locale);
                viewHolder.deviceImageRecordType_Tv.setText(deviceImageRecord.type);
                viewHolder.deviceImageRecordType_Tv.setTextColor(eventColor);
                viewHolder.deviceImageRecordPictur_Iv.setScaleX(mRotateImagesX);
                viewHolder.deviceImageRecordPictur_Iv.setScaleY(mRotateImagesY);

                if (!TextUtils.isEmpty(deviceImageRecordPicture.filePath)) {
                    Cloud.getDeviceImageAsync(deviceImageRecordPicture.filePath, mActivity, viewHolder.deviceImageRecordPictur_Iv,
                            FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));

                } else {
                    Cloud.getDeviceImageAsync(deviceSn, deviceImageRecordPicture.year, deviceImageRecordPicture.date, deviceImageRecordPicture.fileName,
                            mActivity, viewHolder.deviceImageRecordPictur_Iv,
                            FileUtil.generateImageRecordCacheFile(deviceSn, deviceImageRecord.time, deviceImageRecord.type));
                }
            }

            return convertView;
        }

    }

    /**
     * One entry of the devicesRecord object in the list response. Fields missing from the JSON
     * stay as empty strings.
     */
    private class DeviceImageRecord {
        private static final String DEVICES_RECORD = "devicesRecord";
        private static final String DEVICES_RECORD_INDEX = "devicesRecordIndex";
        private static final String TYPE = "type";
        private static final String TIME = "time";
        private static final String PIC = "pic";

        /**
         * An empty devicesRecordIndex marks the record as not deletable, both in the viewer and in
         * the confirm dialog helper.
         */
        String devicesRecordIndex = "", type = "", time = "", time2Locale = "", time2LocaleDetail = "", timezoneStr = "";
        Picture picture;

        class Picture {
            private String year, date, fileName, filePath;

            /**
             * A JsonObject gives year, date and fileName, and a String gives filePath. Anything
             * else leaves all four empty. An empty filePath makes the loaders use the year, date
             * and file name form.
             */
            Picture(Object obj) {
                year = date = fileName = filePath = "";

                if (obj instanceof JsonObject) {
                    JsonObject pictureObj = (JsonObject) obj;

                    year = pictureObj.has("year") ? !pictureObj.get("year").isJsonNull() ? pictureObj.get("year").getAsString() : year : year;
                    date = pictureObj.has("date") ? !pictureObj.get("date").isJsonNull() ? pictureObj.get("date").getAsString() : date : date;
                    fileName = pictureObj.has("fileName") ? !pictureObj.get("fileName").isJsonNull() ? pictureObj.get("fileName").getAsString() : fileName : fileName;

                } else if (obj instanceof String) {
                    filePath = (String) obj;
                }
            }
        }

        /**
         * With an offset, the server time is treated as GMT and converted to a local string.
         * Without one, the offset from RecordRangeManager.getTimeZoneOffset_TW() is used, the
         * server time is taken as local, and a GMT copy is worked out for time. Either way, time
         * is the GMT value used in cache file names.
         */
        DeviceImageRecord(JsonObject deviceObj, String timeZoneOffset) {
            devicesRecordIndex = deviceObj.has(DEVICES_RECORD_INDEX) ? !deviceObj.get(DEVICES_RECORD_INDEX).isJsonNull() ? deviceObj.get(DEVICES_RECORD_INDEX).getAsString() : devicesRecordIndex : devicesRecordIndex;
            type = deviceObj.has(TYPE) ? !deviceObj.get(TYPE).isJsonNull() ? deviceObj.get(TYPE).getAsString() : type : type;
            time = deviceObj.has(TIME) ? !deviceObj.get(TIME).isJsonNull() ? deviceObj.get(TIME).getAsString() : time : time;

            if (!TextUtils.isEmpty(timeZoneOffset)) {
                time2Locale = RecordRangeManager.convertGMT2Locale(time, timeZoneOffset);

            } else {
                timeZoneOffset = RecordRangeManager.getTimeZoneOffset_TW();
                time2Locale = time;
                time = RecordRangeManager.convert2GMT(time2Locale, timeZoneOffset);
            }

            // The detail string is the local time with a zone suffix and feeds saved file names.
            // timezoneStr is the short form shown beside each time.
            time2LocaleDetail = "".concat(time2Locale).concat(RecordRangeManager.getTimeZoneStr(timeZoneOffset, 1, true));
            timezoneStr = RecordRangeManager.getTimeZoneStr(timeZoneOffset, 0, true);
            // A missing or null pic becomes an empty JsonObject, giving all-empty fields. A JSON
            // object is passed as is, and any other value is read as a path string.
            picture = new Picture(deviceObj.has(PIC) && !deviceObj.get(PIC).isJsonNull() ? deviceObj.get(PIC).isJsonObject() ? deviceObj.get(PIC).getAsJsonObject() : deviceObj.get(PIC).getAsString() : new JsonObject());
        }
    }

}
