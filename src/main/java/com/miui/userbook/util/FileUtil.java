/*
 * Picks a storage directory for the guide's WebView application cache and preset data, prepares
 * preset guide content on disk, and reads the content version from its manual.appcache manifest.
 * setAppCachePath and getPresetDataPath follow the same decision order. With the second-SD
 * property false they use primary external storage. Otherwise they use an existing primary
 * userbook directory, then SECONDARY_STORAGE. isPresetDataFolderExisted takes a base path and
 * either uses an existing data folder or extracts a matching zip through UserbookUpdateManager,
 * then passes any version found by getVersionFromManifest to persistLocalVersion. The class keeps
 * no state between calls.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.miui.userbook.GuideListActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {
    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes, well within int range.
     */
    public static final int CACHE_SIZE = 80 * 1024 * 1024;
    private static final String TAG = "Userbook";
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String DETAIL_URL = "detail_url";
    /**
     * Appended directly to a storage root string, so it carries its own leading separator: root
     * "/storage/emulated/0" gives "/storage/emulated/0/MIUI/userbook".
     */
    public static final String SD_CACHE_DIR ="/MIUI/userbook";
    /**
     * Read with a default of false, so when the property is unset the primary external storage
     * path is used without further checks.
     */
    public static final String SD2_BOOT_MOUNTED_PROPERTY = "sys.sd2_boot_mounted";

    /**
     * True when the userbook directory already exists on primary external storage.
     */
    private static boolean isSDMiuiCacheDirExisted(){
        File miuiDir = new File(Environment.getExternalStorageDirectory() + SD_CACHE_DIR);
        if(miuiDir == null || miuiDir.exists()){
            return true;
        }
        return false;
    }

	

	/**
	 * Marks a directory with an empty ".nomedia" file, which the Android media scanner takes as a
	 * sign to skip it. A null or non-directory argument does nothing, an existing marker is left
	 * alone, and a failure to create it is only logged.
	 */
	public static void setDirNoMedia(File topDir) {
        if (topDir == null || !topDir.isDirectory())
            return;

        File nomedia = new File(topDir.getAbsolutePath() + File.separator + ".nomedia");
        try {
            if (!nomedia.exists())
                nomedia.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "Exception when create file", e);
        }
    }

    /**
     * Null when the variable is not set; setAppCachePath relies on that null to fall back to
     * app-private storage.
     */
    private static String getSecondStorage() {
        return System.getenv("SECONDARY_STORAGE");
    }

    /**
     * mkdirs also creates missing parents; its result is not checked, so the directory may still
     * be absent if creation fails.
     */
    private static void newCacheDir(String path){
        File cacheDir = new File(path);
        if(cacheDir != null && cacheDir.exists() == false){
            cacheDir.mkdirs();
        }	  	  	  	
    }

    /**
     * Without a second SD the primary path is created and used. With one, an existing primary
     * directory wins; otherwise, with no SECONDARY_STORAGE, an app-private directory is used;
     * otherwise the userbook directory under secondary storage is created and used. In the
     * second-SD case the primary directory is never created here.
     */
    public static void setAppCachePath(WebView webView){
        if(!SystemProperties.getBoolean(SD2_BOOT_MOUNTED_PROPERTY, false)){
            String path = Environment.getExternalStorageDirectory() + SD_CACHE_DIR;
            newCacheDir(path);				
            webView.getSettings().setAppCachePath(path);
            return;
        }
        if(isSDMiuiCacheDirExisted()){
            webView.getSettings().setAppCachePath(Environment.getExternalStorageDirectory() + SD_CACHE_DIR);
        }else if(getSecondStorage() == null){
            // getDir creates the directory if needed, so this branch needs no mkdirs.
            webView.getSettings().setAppCachePath(webView.getContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        }else{
            String path = getSecondStorage() + SD_CACHE_DIR;
            newCacheDir(path);
            webView.getSettings().setAppCachePath(path);
        }	
    }

    /**
     * Returns a path and does not check that it exists. Follows the same order
     * as setAppCachePath with no private fallback, so it is null when a second SD is mounted, the
     * primary directory is absent and SECONDARY_STORAGE is unset.
     */
    public static String getPresetDataPath(){
        String pdpath = null;
        if(!SystemProperties.getBoolean(SD2_BOOT_MOUNTED_PROPERTY, false)){
            pdpath = Environment.getExternalStorageDirectory() + SD_CACHE_DIR;
        }else{
            if(isSDMiuiCacheDirExisted()){
                pdpath = Environment.getExternalStorageDirectory() + SD_CACHE_DIR;
            }else if(getSecondStorage() != null){
                pdpath = getSecondStorage() + SD_CACHE_DIR;
            }
        }
        Log.v(TAG, "FileUtil getPresetDataPath = " +pdpath);
        return pdpath;        
    }
	
	/**
	 * Makes the data folder path/currentFolderName available by trying three sources in order: the
	 * folder itself, path/currentFolderName.zip, then each path/currentFolderName_<suffix>.zip.
	 * Returns true when the folder exists or extraction finished, and false when no archive is
	 * found or extraction fails. Each success branch reads manual.appcache from the resulting
	 * folder and stores a non-empty version for the activity instance.
	 */
	public static boolean isPresetDataFolderExisted(String path, String currentFolderName) {
        Log.v(TAG, "isPresetDataFolderExisted: path = " + path);

        // For example, path "/sdcard/MIUI/userbook" and name "guide" give
        // "/sdcard/MIUI/userbook/guide".
        String fileAbsolutePath = path + File.separator + currentFolderName;
        File dataPath = new File(fileAbsolutePath);
        if (null == dataPath || dataPath.exists()) {
            Log.v(TAG, "isPresetDataFolderExisted -> data directory is exist");
        	String versionName = FileUtil.getVersionFromManifest(new File(path + File.separator + currentFolderName + File.separator + "manual.appcache"));
    		if(!TextUtils.isEmpty(versionName)){
    			UserbookUpdateManager.persistLocalVersion(GuideListActivity.getInstance(), versionName);
    		}
            return true;
        }

        String presetData = fileAbsolutePath + ".zip";
        Log.v(TAG, "withZipSuffixPath -> " + presetData);

        File zipFile = new File(presetData);
        if (null != zipFile && zipFile.exists()) {
            try {
                UserbookUpdateManager.getInstance().unZipFile(presetData, fileAbsolutePath);
                // Stripping ".zip" gives back fileAbsolutePath, so the manifest is read from the
                // folder just extracted.
                String versionName = FileUtil.getVersionFromManifest(new File(presetData.substring(0, presetData.length() - ".zip".length()) + File.separator + "manual.appcache"));
        		if(!TextUtils.isEmpty(versionName)){
        			UserbookUpdateManager.persistLocalVersion(GuideListActivity.getInstance(), versionName);
        		}
            } catch (IOException e) {
                e.printStackTrace();
                Log.v(TAG, "isPresetDataFolderExisted -> unzip error2");
                return false;
            }
            Log.v(TAG, "isPresetDataFolderExisted -> unzip succ2 ");
            return true;
        } else {
            // Look for versioned archives named like <currentFolderName>_<version>.zip
            // and unzip each of them.

            try {
                Log.v(TAG, "fileAbsolutePath = " + fileAbsolutePath + "  , currentFolderName = "+ currentFolderName);
                // The base path itself is listed, reusing zipFile for the directory.
                zipFile = new File(path);
                File[] zipTemFile = zipFile.listFiles(new ZipFileNameFilter(currentFolderName));
                // If listFiles returns null, because path is not a readable directory, the loop
                // below throws and the catch returns false.
                if (null != zipTemFile) {
                    if (0 == zipTemFile.length) { // no zip file existed
                        return false;
                    }
                }
                for (File file : zipTemFile) {
                    Log.v(TAG, "file.getName = " + file.getName());
                    if (!TextUtils.isEmpty(file.getName())) {
                        String zipFileNameTemp = file.getName();
                        // Traced: "guide_12.zip" gives nameTemp "guide_12" and suffix "12". The
                        // archive path rebuilt below is then path/guide_12.zip, and it is
                        // extracted to path/guide_12, not to fileAbsolutePath.
                        String nameTemp = zipFileNameTemp.substring(0, zipFileNameTemp.lastIndexOf("."));
                        String afterCutPrefixFileName = nameTemp.substring(nameTemp.lastIndexOf("_") + 1, nameTemp.length());

                        StringBuilder sb = new StringBuilder();
                        sb.append(path).append(File.separator).append(currentFolderName).append("_").append(afterCutPrefixFileName).append(".zip");
                        Log.v(TAG, "\nzipName = " + sb);
                        Log.v(TAG, "dir.getParent = " + dataPath.getParent());
                        // Each archive goes to its own folder. The order of listFiles is not
                        // specified, so neither is the order in which versions are persisted.
                        UserbookUpdateManager.getInstance().unZipFile(sb.toString(), sb.substring(0, sb.length() - ".zip".length()));
                        String versionName = FileUtil.getVersionFromManifest(new File(sb.substring(0, sb.length() - ".zip".length()) + File.separator + "manual.appcache"));
                		if(!TextUtils.isEmpty(versionName)){
                			UserbookUpdateManager.persistLocalVersion(GuideListActivity.getInstance(), versionName);                			
                		}
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(TAG, "isPresetDataFolderExisted -> unzip error1");
                return false;
            }
            Log.v(TAG, "isPresetDataFolderExisted -> unzip succ1");
            return true;
        }	
   }
    /**
     * Versioned archives only: a name starting with the prefix and "_" and ending in ".zip" passes.
     */
    private static class ZipFileNameFilter implements FilenameFilter {
        /**
         * Prefix that accept matches names against; set once at construction.
         */
        String zipName;
        public ZipFileNameFilter(final String zipPrefix) {
        	zipName  = zipPrefix;
        }
        @Override
        public boolean accept(File dir, String filename) {
            if (!TextUtils.isEmpty(filename) && filename.startsWith(zipName + "_") && filename.endsWith(".zip")) {
                return true;
            }
            return false;
        }
    }
    /**
     * Returns the text after the first colon on the first line containing "version" and a colon,
     * with all whitespace removed. Returns null if there is no such line or the file cannot be read.
     * Example: "# version: 1.2" yields "1.2".
     */
    public static String getVersionFromManifest(final File manual) {
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        String lastLine = null;
        String version = null;
        Log.v(TAG, "getVersionFromManifest -> " + manual.getAbsolutePath());
        try {
            // A missing file raises FileNotFoundException, an IOException, so the method returns
            // null instead of throwing.
            inputStream = new FileInputStream(manual);
            streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);

            // contains is case-sensitive, so "Version:" lines are not matched; only the first
            // matching line is used.
            while ((lastLine = bufferedReader.readLine()) != null) {
                if (lastLine.contains("version") && lastLine.contains(":")) {
                    // The pattern removes every whitespace character before the split. Index 1 is
                    // the text between the first and second colon, so "# version : 1.2:b" gives
                    // "1.2".
                    String[] strArr = lastLine.replaceAll("\\s*", "").split(":");
                    version = strArr[1];
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "getVersionFromManifest IOException");
        } finally {
            // Closing the BufferedReader also closes the reader and file stream it wraps, so
            // inputStream needs no separate close.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
	    }
        
}
