/*
 * Builds per-device image record paths under a "Snapshot Light" folder in the app's multimedia
 * directory, saves bitmaps there as JPEG, and keeps each folder of cache images near a size cap.
 * Every save goes through the private saveBitmapToFile. Ordinary saves run on the caller's thread,
 * then media-scan the file and show a toast. Cache saves run on a shared static thread pool and
 * then trim the oldest files, with a static map of per-folder start times that stops overlapping
 * trims. FileSize converts byte counts in decimal units for the cap arithmetic and for display.
 */
package com.brilatia.iotcam.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brilatia.iotcam.AppConfig;
import com.brilatia.iotcam.R;
import com.brilatia.iotcam.ui.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FileUtil {

    /**
     * Shared by every instance; cache saves and cache cleaning run on it, reusing idle threads and
     * creating new ones when none is free.
     */
    private static final ExecutorService mCachedThreadPool;

    static {
        mCachedThreadPool = Executors.newCachedThreadPool();//可重用的執行緒池，有先前建立的執行緒可用時將重用，而不會建立新的執行緒
    }

    private Context mContext;
    private Toast mToast;
    /**
     * Maps a cache folder path to the time its trim started in milliseconds, or 0 when no trim is
     * marked; every access is synchronized on the map.
     */
    private static Map<String, Long> mProcessingPaths = new HashMap<>();//已在處理的資料夾路徑

    /**
     * context must be an Activity, because the Toast helper is built from it; any other Context
     * makes the cast throw ClassCastException.
     */
    public FileUtil(Context context) {
        mContext = context;
        mToast = new Toast((Activity) context);
    }

    /**
     * 產生影像記錄檔
     */
    public static File generateImageRecordFile(String deviceSn, String recordDate, String recordType) {
        // A null or empty deviceSn resolves to the "Snapshot Light" folder itself rather than a
        // device subfolder.
        File deviceDir = new File(AppConfig.APP_MULTIMEDIA_PATH + File.separator + "Snapshot Light", TextUtils.isEmpty(deviceSn) ? "" : deviceSn);
        File deviceImageRecordsDir = new File(deviceDir, "ImageRecords");
        File file = null;

        // Drops '-', '/', whitespace and ':', so "12:34:56" becomes "123456", and ".000000" is
        // appended when there is no dot; recordType "motion" adds "_M", giving
        // "123456.000000_M.jpg". recordDate must not be null, and a value that cleans down to
        // empty returns null.
        String _recordDate = recordDate.replaceAll("[-\\/\\s:]", "");
        if (!TextUtils.isEmpty(_recordDate)) {
            String fileName = _recordDate;
            if (!fileName.contains(".")) {
                fileName += ".000000";
            }
            if (!TextUtils.isEmpty(recordType)) {
                fileName += "_" + recordType.toUpperCase().substring(0, 1);
            }
            fileName += ".jpg";
            file = new File(deviceImageRecordsDir, fileName);
        }

        return file;
    }

    /**
     * 產生影像記錄暫存檔
     */
    public static File generateImageRecordCacheFile(String deviceSn, String recordDate, String recordType) {
        File deviceDir = new File(AppConfig.APP_MULTIMEDIA_PATH + File.separator + "Snapshot Light", TextUtils.isEmpty(deviceSn) ? "" : deviceSn);
        File deviceImageRecordsDir = new File(deviceDir, "ImageRecords");
        File deviceImageRecordsCachesDir = new File(deviceImageRecordsDir, ".caches");
        File file = null;

        // Same name rules as the record file, but placed under ImageRecords/.caches, with no type
        // suffix and no .jpg extension, e.g. "123456.000000".
        String _recordDate = recordDate.replaceAll("[-\\/\\s:]", "");
        if (!TextUtils.isEmpty(_recordDate)) {
            String fileName = _recordDate;
            if (!fileName.contains(".")) {
                fileName += ".000000";
            }
            file = new File(deviceImageRecordsCachesDir, fileName);
        }

        return file;
    }

    /**
     * 清除暫存資料夾的內容
     */
    public void cleanAllCacheFiles() {
        File appDir = new File(AppConfig.APP_MULTIMEDIA_PATH + File.separator + "Snapshot Light");
        // Returns at once; listing and deletion run later on the pool, so the caller cannot tell
        // when the caches are empty.
        if (appDir.exists() && appDir.isDirectory()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    File[] files = appDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory();
                        }
                    });

                    // Each device folder's ImageRecords/.caches is emptied but kept; a failure on
                    // one folder is printed and the loop goes on to the next.
                    for (File file : files) {
                        File deviceImageRecordsDir = new File(file, "ImageRecords");
                        File deviceImageRecordsCachesDir = new File(deviceImageRecordsDir, ".caches");
                        if (deviceImageRecordsCachesDir.exists() && deviceImageRecordsCachesDir.isDirectory()) {
                            try {
                                FileUtils.cleanDirectory(deviceImageRecordsCachesDir);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 將圖檔轉成Bitmap
     */
    public static Bitmap getBitmapByFile(File file) {
        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile returns null for data it cannot decode, so null here means either a
            // missing file or an undecodable image.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                return BitmapFactory.decodeFile(file.getPath(), options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 儲存圖檔
     *
     * @param bitmap    圖
     * @param imageFile 檔案
     */
    public void saveBitmapToFile(Bitmap bitmap, File imageFile) {
        // Runs on the caller's thread: it writes, media-scans and toasts the path, or toasts an
        // error when an argument is null or the write fails.
        saveBitmapToFile(bitmap, imageFile, false);
    }

    private void saveBitmapToFile(Bitmap bitmap, File imageFile, boolean forCache) {
        if (bitmap != null && imageFile != null) {
            try {
                File fileDir = new File(imageFile.getParent());
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                OutputStream fOut = new FileOutputStream(imageFile);
                try {
                    // The finally block closes the stream even when compression throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                if (!forCache) { //非暫存檔
                    try {
                        // A scan failure is only printed, so the success toast still appears.
                        new MediaScanner(mContext).scan(imageFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mToast.show(String.format(mContext.getString(R.string.msg_save_to), imageFile.getPath()));
                } else {
                    String processingPath;
                    // The check and the set share one lock, so of two threads that find no stamp,
                    // only the first starts trimming.
                    synchronized (mProcessingPaths) {
                        processingPath = fileDir.getPath();
                        if (!mProcessingPaths.containsKey(processingPath)) {
                            mProcessingPaths.put(processingPath, 0L);//尚未加入已在處理的資料夾
                        }
                        long oldT = mProcessingPaths.get(processingPath);
                        long newT = System.currentTimeMillis();//目前時間
                        long diffT = newT - oldT;
                        // A non-zero stamp under 8000 ms old marks a trim in progress, so this
                        // save skips trimming after its image is already written; an older stamp,
                        // or a future one after a clock change, lets this save take over.
                        if (oldT != 0 && (diffT >= 0 && diffT < 8000)) {
                            return;
                        } else {
                            mProcessingPaths.put(processingPath, newT);
                        }
                    }

                    final double dirSizeB;
                    {
                        // Counts the whole folder in bytes, subfolders included.
                        FileSize dirSize = new FileSize(FileUtils.sizeOfDirectory(fileDir));
                        dirSizeB = dirSize.getB();
                    }
                    final double cacheLimitB;
                    final double cacheFreedLimitB;
                    {
                        // Units are decimal, so the cap is 100,000,000 bytes and trimming aims for
                        // 90% of it; 0.1f widens to a double slightly above 0.1, which puts the
                        // target a fraction of a byte under 90,000,000.
                        FileSize cacheLimit = new FileSize(100, FileSize.UNIT_MB);//總容量限制為100MB
                        cacheLimitB = cacheLimit.getB();
                        double cacheLimitMB = cacheLimit.getMB();
                        double freedRate = 0.1f;//清除比例
                        FileSize cacheFreedLimit = new FileSize(cacheLimitMB - (cacheLimitMB * freedRate), FileSize.UNIT_MB);
                        cacheFreedLimitB = cacheFreedLimit.getB();
                    }

                    // Deletes the oldest files first by last-modified time and stops once the
                    // estimated remaining size is at or under the target; a 105 MB folder loses
                    // old files until about 15 MB is freed. Only direct files are removed, and a
                    // failed delete adds nothing to the freed total.
                    if (dirSizeB >= cacheLimitB) {
                        File[] files = fileDir.listFiles();
                        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                        long deletedSizeB = 0;
                        for (File file : files) {
                            if (file.exists() && file.isFile()) {
                                long fileSizeB = 0;
                                try {
                                    fileSizeB = file.length();
                                } catch (Exception e) {
                                }
                                if (file.delete()) {
                                    deletedSizeB += fileSizeB;
                                }
                                if (dirSizeB - deletedSizeB <= cacheFreedLimitB) {
                                    break;
                                }
                            }
                        }
                    }
                    // Clears the stamp so the next cache save can trim; if an exception skips
                    // this, trims of that folder stay blocked only until the stamp is 8 seconds
                    // old.
                    synchronized (mProcessingPaths) {
                        mProcessingPaths.put(processingPath, 0L);
                    }
                }

                // Success leaves here; only null arguments or an exception reach the error toast
                // below, and cache saves never show it.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!forCache) {
            mToast.show(mContext.getString(R.string.msg_err_occur));
        }
    }

    public void saveBitmapToFileForCache(final Bitmap bitmap, final File imageFile) {
        // Null arguments do nothing and show no message; otherwise the call returns at once while
        // the save and the trim run on the pool.
        if (bitmap != null && imageFile != null) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    saveBitmapToFile(bitmap, imageFile, true);
                }
            });
        }
    }

    /**
     * 檔案大小單位換算
     */
    public static class FileSize {

        /**
         * Unit codes for the constructor; any other code, 0 included, means bytes.
         */
        public static final int UNIT_KB = 1;
        public static final int UNIT_MB = 2;
        public static final int UNIT_GB = 3;

        private double mByte;
        /**
         * Each step is 1000, not 1024; the GB factor of 1,000,000,000 still fits in an int.
         */
        private final int UNIT_KB_SIZE = 1000;
        private final int UNIT_MB_SIZE = 1000 * UNIT_KB_SIZE;
        private final int UNIT_GB_SIZE = 1000 * UNIT_MB_SIZE;

        public FileSize(double size, int unit) {
            switch (unit) {
                default:
                case 0:
                    mByte = size;
                    break;
                case UNIT_KB:
                    mByte = size * UNIT_KB_SIZE;
                    break;
                case UNIT_MB:
                    mByte = size * UNIT_MB_SIZE;
                    break;
                case UNIT_GB:
                    mByte = size * UNIT_GB_SIZE;
                    break;
            }
        }

        public FileSize(long _byte) {
            this(_byte, 0);
        }

        public double getB() {
            return mByte;
        }

        /**
         * Zero or negative sizes give 0 rather than a negative fraction.
         */
        public double getKB() {
            double b = getB();
            return b > 0 ? (b / UNIT_KB_SIZE) : 0;
        }

        public double getMB() {
            double b = getB();
            return b > 0 ? (b / UNIT_MB_SIZE) : 0;
        }

        public double getGB() {
            double b = getB();
            return b > 0 ? (b / UNIT_GB_SIZE) : 0;
        }

        /**
         * Shows the largest unit that reaches at least 1, rounded half up to two decimals:
         * 1,536,000 bytes gives "1.54 MB". Below 1000 bytes the raw count prints, e.g. "512.0 B".
         */
        public String getSize() {
            double b = getB();
            double kb = getKB();
            double mb = getMB();
            double gb = getGB();

            double size = b;
            String unit = "B";
            if (kb >= 1) {
                BigDecimal fileSize;
                if (gb >= 1) {
                    fileSize = new BigDecimal(gb);
                    size = fileSize.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    unit = "GB";
                } else if (mb >= 1) {
                    fileSize = new BigDecimal(mb);
                    size = fileSize.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    unit = "MB";
                } else {
                    fileSize = new BigDecimal(kb);
                    size = fileSize.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    unit = "KB";
                }
            }
            return String.format("%s %s", String.valueOf(size), unit);
        }
    }

}
