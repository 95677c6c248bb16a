/*
 * Checks a server for new userbook data, downloads either a patch or a full zip, verifies its MD5,
 * unzips it into the preset data folder and records the new version. One preferences file holds
 * the last check time, the per-key version and a dialog flag. doUpgrade drives the flow:
 * checkUpdate fetches the JSON text, update parses it and downloads through doUpgradeNow, then
 * patches or checks the archive, calls unZipFile, and starts cleanOldDataThread to remove the
 * previous data. getInputStream separately opens the local index.htm for display.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miui.userbook.GuideListActivity;
import com.miui.userbook.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UserbookUpdateManager {
    private static final String TAG = "Userbook";

    /**
     * One day in milliseconds; 86,400,000 fits in int arithmetic before widening to long.
     */
    public static final long UPDATE_INTERVAL = 1 * 24 * 3600 * 1000;
    public static final String VERSION_SUFFIX = "_0";
    protected static final String PREF_LAST_UPDATE_TIME_KEY = "last_update_time";

    private static final String DATA_FILE = "index.htm";
    private static final String USERBOOK_VERSION_FILE = "UserbookVersionFile";
    protected static final String CTA_DIALOG_FLAG = "cta_dialog_flag";

    public static UserbookUpdateManager mInstance = new UserbookUpdateManager();

    public static UserbookUpdateManager getInstance() {
        return mInstance;
    }

    /**
     * A missing timestamp reads as 0, so a first check is always due.
     */
    public static boolean shouldCheckUpdate(Context context) {
        long lastUpdateTime = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE).getLong(PREF_LAST_UPDATE_TIME_KEY, 0);

        return (System.currentTimeMillis() - lastUpdateTime) > UPDATE_INTERVAL;
    }

    /**
     * Returns "0" when nothing is stored under the current version key.
     */
    public static String getLocalVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        return sp.getString(getVersionKey(context), "0");
    }

    public static void persistLocalVersion(Context context, String version) {
        Log.v(TAG, "--> persistLocalVersion version -> " + version);
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putString(getVersionKey(context), version).commit();
    }

    public static void removeLocalVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        sp.edit().remove(getVersionKey(context)).commit();
    }

    public static void renewUpdateTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putLong(PREF_LAST_UPDATE_TIME_KEY, System.currentTimeMillis()).commit();
    }

    /**
     * All version reads, writes and removals use this key, so versions are stored separately for
     * each key LocalUrlUtil returns.
     */
    public static String getVersionKey(Context context) {
        Log.v(TAG, "--> getVersionKey = " + LocalUrlUtil.getInstance(context).getVersionKey());
        return LocalUrlUtil.getInstance(context).getVersionKey();
    }

    public static boolean isCtaDialogPoped(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        return sp.getBoolean(CTA_DIALOG_FLAG, false);
    }

    public static void setCtaDialogPoped(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERBOOK_VERSION_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(CTA_DIALOG_FLAG, true).commit();
    }

    /**
     * Creates missing parent folders and the file, then streams the download into it. Returns true
     * only when Network.downloadFile reports success; an IO error yields false.
     */
    protected boolean doUpgradeNow(Context context, String fileUrl, String outputpath) {
        boolean upgrade = false;
        try {
            File file = new File(outputpath);
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
            if (!file.isFile()) {
                Log.v(TAG, "doUpgradeNow output file create fail!");
            }
            FileOutputStream fp = new FileOutputStream(file);
            if (Network.downloadFile(context, fileUrl, fp)) {
                upgrade = true;
            } else {
                upgrade = false;
            }
        } catch (FileNotFoundException e) {
            Log.v(TAG, "doUpgradeNow FileNotFoundException");
            e.printStackTrace();
        } catch (IOException ie) {
            Log.v(TAG, "doUpgradeNow IOException");
            ie.printStackTrace();
        }
        Log.v(TAG, "doUpgradeNow upgrade = " + upgrade);
        return upgrade;
    }

    /**
     * Holder that pairs an open stream and an optional ZipFile with the base URL used to resolve
     * relative links; it is not a java.util.zip stream. close releases both, ignores IO errors and
     * nulls each field after a successful close, so a second close does nothing.
     */
    public static class ZipInputStream {
        private InputStream mInputStream;
        private ZipFile mZipFile;
        private String mBaseUrl;

        private boolean mIsFromAssets = false;

        public ZipInputStream(InputStream in, ZipFile zip, String baseUrl, boolean isFromAsssets) {
            mInputStream = in;
            mZipFile = zip;
            mBaseUrl = baseUrl;
            mIsFromAssets = isFromAsssets;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public String getBaseUrl() {
            return mBaseUrl;
        }

        public boolean isFromAsset() {
            return mIsFromAssets;
        }

        public void close() {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                    mInputStream = null;
                } catch (IOException e) {
                }
            }

            if (mZipFile != null) {
                try {
                    mZipFile.close();
                    mZipFile = null;
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Strips VERSION_SUFFIX first, e.g. "help_0" becomes "help". When the preset folder is
     * missing, the toasts only inform the user; the method still goes on to open the file.
     */
    public ZipInputStream getInputStream(Context context, String currentFolderPath)
            throws IOException {
        String str = currentFolderPath;
        if (str.endsWith(VERSION_SUFFIX)) {
            str = str.substring(0, str.length() - VERSION_SUFFIX.length());
        }
        Log.v(TAG, "---> getInputStream currentFolderPath = " + str);
        String filePath = null;
        String presetfilePath = FileUtil.getPresetDataPath();
        boolean presetData = FileUtil.isPresetDataFolderExisted(presetfilePath, str);
        if (!presetData) {
            Log.v(TAG, "---> getInputStream: !!!!!-----data is not exist-----!!!!!");
            if (NetworkUtil.getNetworkState(context) != ConnectivityManager.TYPE_WIFI) {
                Log.v(TAG, "UserbookUpdateManager getInputStream -> non-wifi, download data...");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.non_wifi_not_download_data),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.downloading_data),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        // Prefers index.htm under the current base data folder and falls back to the folder named
        // by the stripped path.
        String newFilePath = LocalUrlUtil.getInstance(context).getBaseDataUrl();
        filePath = presetfilePath + File.separator + newFilePath;
        File file = new File(filePath, DATA_FILE);
        if (!file.exists()) file = new File(presetfilePath + File.separator + str, DATA_FILE);
        ZipInputStream t = null;
        try {
            t = new ZipInputStream(new FileInputStream(file), null, "file://"
                    + file.getParent() + "/", false);
        } catch (Exception ie) {
            ie.printStackTrace();
            Log.v(TAG, "---> getInputStream warning: can not open file: "
                    + file.getAbsolutePath() + "   Try to continue");
        }
        return t;
    }

    /**
     * An archive that is not a zip is logged and skipped without throwing; other IO errors
     * propagate.
     */
    protected void unZipFile(String zipFilePath, String filePath) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
        } catch (ZipException e) {
            Log.v(TAG, "unZipFile file not ZIP file");
            e.printStackTrace();
            return;
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        File dstFile = new File(filePath);
        dstFile.mkdirs();
        // The trailing separator makes the prefix test exact. For target /x/data, an entry
        // "../data2/a" resolves to /x/data2/a, which starts with "/x/data" but not "/x/data/", so
        // it is skipped.
        String dstCanonicalPath = dstFile.getCanonicalPath() + File.separator;
        ZipEntry zipEntry = null;
        while (entries.hasMoreElements()) {
            zipEntry = entries.nextElement();
            // skip entries that would resolve outside the target directory
            if (!new File(filePath + File.separator + zipEntry.getName()).getCanonicalPath()
                    .startsWith(dstCanonicalPath)) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                File nextpath = new File(filePath + File.separator + zipEntry.getName());
                nextpath.mkdirs();
                continue;
            }
            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            File file = new File(filePath + File.separator + zipEntry.getName());
            File parent = file.getParentFile();
            if (parent != null && (!parent.exists())) {
                parent.mkdirs();
            }
            FileUtil.setDirNoMedia(parent);

            // Copies each entry in 2048-byte chunks through buffered streams.
            int BUFFER = 2048;
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

            int count;
            byte data[] = new byte[BUFFER];
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                bos.write(data, 0, count);
            }
            bos.flush();
            bos.close();
            bis.close();
        }
        zipFile.close();
    }

    /**
     * If checkUpdate returns null or empty, as on a network error, this returns true without
     * renewing the time. UserbookUpdate then schedules no retry, and the check stays due. Any
     * server answer renews the time, even when update fails. An exception returns false.
     */
    public boolean doUpgrade(Context context) {
        Log.v(TAG, "--> UserbookUpdateManager doUpgrade");
        boolean result = true;
        boolean needToRenewTime = false;
        try {
            String uploadResult = checkUpdate(context);
            if (!TextUtils.isEmpty(uploadResult)) {
                needToRenewTime = true;
                if (!update(context, uploadResult)) {
                    result = false;
                }
            }

            if (needToRenewTime) {
                renewUpdateTime(context);
            }

            return result;
        } catch (SecurityException e) {
            Log.v(TAG, "Failed to update userbook: SecurityException");
        } catch (Exception e) {
            Log.v(TAG, "Failed to update userbook: Exception");
        }

        return false;
    }

    /**
     * Returns null on a malformed URL or an IO error; otherwise returns whatever
     * Network.downloadXml gives.
     */
    public String checkUpdate(Context context) {
        String url = LocalUrlUtil.getInstance(context).getUpdateRequestUrl();
        Uri uri = Uri.parse(url);
        String datafromserver = null;

        try {
            datafromserver = Network.downloadXml(context, new URL(uri.toString()));
            Log.v(TAG, "==> datafromserver = " + datafromserver);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "checkUpdate IOException: network is un-available");
        }

        return datafromserver;
    }

    /**
     * On a JSONException the partly filled result is still returned with the unread fields null. A
     * null upgrade then makes update throw, and its generic catch returns false.
     */
    private UpdateResult parse(Context context, String jsonstr) {
        if (TextUtils.isEmpty(jsonstr))
            return null;
        UpdateResult result = new UpdateResult();

        try {
            JSONObject jsonobj = new JSONObject(jsonstr);
            result.upgrade = jsonobj.getString("upgrade");
            result.lastver = jsonobj.getString("lastver");
            result.otaurl = jsonobj.getString("otaurl");
            result.fullurl = jsonobj.getString("fullurl");
            result.md5 = jsonobj.getString("md5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final String OTA_SUFFIX = "patch";
    public static final String ZIP_SUFFIX = ".zip";
    public static final String MANUAL_APPCACHE_FILE = "manual.appcache";

    /**
     * upgrade codes: "-1" returns false, "0" returns true, "1" fetches otaurl as a patch, and "2"
     * fetches fullurl as a full zip. Any other code, or an empty URL, returns true without
     * downloading.
     */
    public boolean update(Context context, String jsonStr) {
        Log.v(TAG, "--> UserbookUpdateManager update");
        UpdateResult result = parse(context, jsonStr);
        boolean status = false;
        try {
            if (result == null) {
                Log.v(TAG, "update result = null");
                return false;
            } else if (result.upgrade.equals("-1")) {
                Log.v(TAG, "update result upgrade = -1, call server error");
                return false;
            } else if (result.upgrade.equals("0")) {
                Log.v(TAG, "update result upgrade = 0, no need to update");
                return true;
            }

            String url = null;
            if (result.upgrade.equals("1")) {
                url = result.otaurl;
            } else if (result.upgrade.equals("2")) {
                url = result.fullurl;
            }

            if (TextUtils.isEmpty(url))
                return true;

            File dir = new File(FileUtil.getPresetDataPath());
            String baseUrl = LocalUrlUtil.getInstance(context).getBaseDataUrl();

            // Keeps the leading slash, e.g. ".../v5.patch" gives "/v5.patch"; File(dir, child)
            // still places it inside dir.
            String downloadName = url.substring(url.lastIndexOf("/"), url.length());
            Log.v(TAG, "downloadName = " + downloadName);
            File file = new File(dir, downloadName);

            if (doUpgradeNow(context, url, file.getPath())) {
                boolean md5Result = false;
                String md5File = null;
                if (result.upgrade.equals("1")) {
                    // Target zip name without the slash, e.g. ".../v5.zip" gives "v5.zip".
                    String newFileName = result.fullurl.substring(
                            result.fullurl.lastIndexOf("/") + 1, result.fullurl.length());
                    Log.v(TAG, "newFileName = " + newFileName);
                    // patch new file.
                    File oldfile = new File(dir.getAbsolutePath() + File.separator + baseUrl
                            + ZIP_SUFFIX);
                    File newfile = new File(dir.getAbsolutePath() + File.separator + newFileName);

                    Log.v(TAG, "oldFile.getPath() = " + oldfile.getPath());
                    Log.v(TAG, "newFile.getPath() = " + newfile.getPath());
                    Log.v(TAG, "file.getPath() = " + file.getPath());

                    // Applies the downloaded patch to the zip named after the current base data
                    // folder to build newfile; the MD5 check below decides whether the result is
                    // used.
                    Patcher.patch(oldfile.getPath(), newfile.getPath(), file.getPath());

                    if (newfile != null && MD5Util.MD5_32(newfile).equals(result.md5)) {
                        md5Result = true;
                        md5File = newfile.getPath();
                        Log.v(TAG, "patcher is successfull");
                    } else {
                        Log.v(TAG, "patcher is non-successfull");
                    }
                } else if (result.upgrade.equals("2")) {
                    // normal download.
                    Log.v(TAG, "update: full data");
                    if (file != null && MD5Util.MD5_32(file).equals(result.md5)) {
                        md5Result = true;
                        md5File = file.getPath();
                    }
                }

                if (md5Result && md5File != null) {
                    Log.v(TAG, "update: unzip file = " + md5File);
                    // Unzips into the zip path without ".zip", e.g. ".../v5.zip" into ".../v5".
                    unZipFile(md5File, md5File.replace(ZIP_SUFFIX, ""));

                    Log.v(TAG, "delete file -> baseUrl = " + baseUrl);
                    // Deletion runs on its own thread while the version is read below; it targets
                    // the old base name and patch files.
                    cleanOldDataThread(context, baseUrl);
                    // read the data version from the unzipped appcache manifest.
                    File manualFile = new File(md5File.substring(0, md5File.length()
                            - ZIP_SUFFIX.length()) + File.separator + MANUAL_APPCACHE_FILE);
                    String version = FileUtil.getVersionFromManifest(manualFile);
                    if (!TextUtils.isEmpty(version)) {
                        // The version is saved through GuideListActivity.getInstance() rather than
                        // the passed context; the key still comes from LocalUrlUtil.
                        persistLocalVersion(GuideListActivity.getInstance(), version);
                    }
                }
                // status reflects only the MD5 match; a failed download leaves it false.
                status = md5Result;
            }

        } catch (SecurityException e) {
            Log.v(TAG, "error in cleaning up cache...");
        } catch (Exception e1) {
            status = false;
            Log.v(TAG, "error in downloading...");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(context,
                            context.getResources().getString(R.string.downloading_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        return status;
    }

    /**
     * Runs cleanOldData on a minimum-priority thread; the caller does not wait for it.
     */
    public void cleanOldDataThread(final Context context, final String oldFileName) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                cleanOldData(context, oldFileName);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public void cleanOldData(final Context context, final String oldFileName) {
        try {
            File desDir = new File(FileUtil.getPresetDataPath());
            if (desDir.exists() && desDir.isDirectory()) {
                File[] fileList = desDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return canDeleteFile(context, oldFileName, filename);
                    }
                });
                if (fileList != null) {
                    for (File f : fileList) {
                        if (f.exists()) {
                            deleteFileOrDirectory(f);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.v(TAG, "error in cleanOldData ...");
        }
    }

    /**
     * Matches every ".patch" file plus any name equal to oldFileName once ".zip" is removed. With
     * old name "v4", both "v4.zip" and the unzipped folder "v4" match.
     */
    protected boolean canDeleteFile(Context context, String oldFileName, String filename) {
        Log.v(TAG, "canDeleteFile -> oldFileName = " + oldFileName + " , filename = " + filename);
        if (filename.endsWith("." + OTA_SUFFIX) || filename.replace(ZIP_SUFFIX, "").equals(oldFileName)) {
            return true;
        }
        return false;
    }

    /**
     * Deletes depth-first so that each folder is empty before its own delete. Delete results are
     * not checked.
     */
    protected static void deleteFileOrDirectory(File file) {
        if (file == null || (!file.exists()))
            return;
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (File d : files) {
                    deleteFileOrDirectory(d);
                }
                file.delete();
            }
        }

    }
}
