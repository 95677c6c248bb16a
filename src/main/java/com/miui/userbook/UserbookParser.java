/*
 * Reads guide content packaged as app assets under a density-specific root folder and serves it as
 * cached maps through one shared instance. getPackageList scans the root once and pairs each
 * folder with a package name. getPackageInfo and getPackageFeaturesInfo then use that folder to
 * build a label and preview path per package, and a list of feature items parsed from per-feature
 * XML files. The localized file names set by reloadLocale choose the description and overview
 * files, falling back to unlocalized ones when those are missing, and a locale change empties both
 * caches. One XmlPullParser is reused by every parse, and the public getters that fill caches are
 * synchronized on the instance.
 */
package com.miui.userbook;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import miui.os.Build;
import miui.provider.Userbook;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserbookParser {

    private static final String TAG = "UserbookParser";
    /**
     * Asset root folder, "userbook-xhdpi" or "userbook-hdpi" depending on the xhdpi boolean
     * resource; every asset path built in this class starts with it.
     */
    private final String USER_BOOK_ROOT;

    private static final String DESCRIPTION = "description";
    private static final String OVERVIEW = "overview";
    /**
     * Package names starting with this prefix are never looked up in PackageManager; their label
     * is read from the folder's own description file instead.
     */
    private static final String EXTRA_PREFIX = "extra";

    /**
     * Localized file names shared across the process and set by reloadLocale, e.g.
     * "description-en-US.xml" and "overview-en-US.jpg" for English in the US.
     */
    private static String sLocaleDescription;
    private static String sLocaleOverview;

    private static UserbookParser sInstance;
    /**
     * Reused for every XML file; each parse calls setInput, which restarts the parser, so two
     * parses must not overlap.
     */
    private XmlPullParser mXmlParser;

    private AssetManager mAssetManager;
    private PackageManager mPackageManager;

    /**
     * Maps a package name to its folder name under the root, e.g. "com.android.mms" to
     * "10_com.android.mms". It is filled only by parsePackageList, so getPackageList has to be
     * called before the per-package lookups that read it.
     */
    private HashMap<String, String> mPackageNameFileMap;
    private ArrayList<String> mPackageList;

    /*
     * HashMap<packageName, HashMap<propname, propvalue>>
     */
    private HashMap<String, HashMap<String, String>> mPackageInfo;

    /**
     * Holds one item per parsed feature folder for each package, in listing order; an entry exists
     * only once at least one feature has parsed.
     */
    private HashMap<String, ArrayList<GuideDetailItemData>> mPackageFeatures;

    /**
     * Lazily creates the single instance; the Context of the first call is the one kept, and later
     * contexts are ignored.
     */
    public static synchronized UserbookParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserbookParser(context);
        }
        return sInstance;
    }

    /**
     * Rebuilds the localized file names from the default Locale and compares only the description
     * name with the stored one. On a change both caches are emptied, so the next getters reparse
     * with the new files. Returns true when the locale changed.
     */
    public boolean reloadLocale() {
        boolean isLanguageChanged = false;
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String locDescription = String.format("%s-%s-%s.xml", DESCRIPTION, lang, country);
        String locOverview = String.format("%s-%s-%s.jpg", OVERVIEW, lang, country);
        if (!TextUtils.equals(locDescription, sLocaleDescription)) {
            isLanguageChanged = true;
        }
        if (isLanguageChanged) {
            sLocaleDescription = locDescription;
            sLocaleOverview = locOverview;
            // clear the info saved after parsing
            mPackageInfo.clear();
            mPackageFeatures.clear();
        }
        return isLanguageChanged;
    }

    private UserbookParser(Context context) {
        USER_BOOK_ROOT = context.getResources().getBoolean(R.bool.xhdpi) ? "userbook-xhdpi"
                : "userbook-hdpi";
        mXmlParser = Xml.newPullParser();
        mAssetManager = context.getAssets();
        mPackageManager = context.getPackageManager();
        mPackageNameFileMap = new HashMap<String, String>();
        mPackageList = new ArrayList<String>();
        mPackageInfo = new HashMap<String, HashMap<String, String>>();
        mPackageFeatures = new HashMap<String, ArrayList<GuideDetailItemData>>();

        // Must come after the maps are created: on the first call the stored name is still null,
        // so it counts as a change and clears the maps.
        reloadLocale();
    }

    /**
     * Fills the cached property map for a package. "label" comes from the folder's description for
     * extra packages and from PackageManager otherwise, and "preview" is the folder's overview.png
     * path. A package PackageManager cannot find gets no label but still gets a map with a
     * preview.
     */
    private void parsePackageInfo(String packageName) {
        HashMap<String, String> property = mPackageInfo.get(packageName);
        if (property == null) {
            property = new HashMap<String, String>();
            mPackageInfo.put(packageName, property);
        }
        String label = null;
        if (packageName.startsWith(EXTRA_PREFIX)) {
            label = getExtraPackageAttribute(mPackageNameFileMap.get(packageName), "label");
            property.put("label", label);
        } else {
            try {
                label = mPackageManager.getApplicationLabel(
                        mPackageManager.getApplicationInfo(packageName, 0))
                        .toString();
                property.put("label", label);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException", e);
            }
        }

        // For folder "10_com.android.mms" on hdpi this gives
        // "userbook-hdpi/10_com.android.mms/overview.png".
        property.put(
                "preview",
                String.format("%s/%s/%s", USER_BOOK_ROOT, mPackageNameFileMap.get(packageName),
                        "overview.png"));
    }

    /**
     * Splits each root entry at its first underscore, e.g. "10_com.android.mms" gives
     * "com.android.mms", and keeps it only if it has the extra prefix or is installed. Entries
     * without an underscore are kept under their own name with no install check. Appends to
     * mPackageList; getPackageList calls this only while that list is empty.
     */
    private void parsePackageList() {
        try {
            String[] userbook = mAssetManager
                    .list(USER_BOOK_ROOT);
            for (String item : userbook) {
                int seqEndPos = item.indexOf("_");
                if (seqEndPos != -1) {
                    String packageName = item.substring(seqEndPos + 1);
                    try {
                        // getApplicationInfo throws for an unknown package rather than returning
                        // null, so the catch below is the path that drops uninstalled packages.
                        if (packageName.startsWith(EXTRA_PREFIX)
                                || mPackageManager.getApplicationInfo(packageName, 0) != null) {
                            mPackageNameFileMap.put(packageName, item);// key=packageName
                            mPackageList.add(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "Package: " + packageName + " not found in system", e);
                    }
                } else {
                    mPackageNameFileMap.put(item, item);// key=packageName
                    mPackageList.add(item);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Builds one GuideDetailItemData from a feature folder: the title, header and footer texts
     * from its description XML, a "name" from the folder name and a "body" image path. The item is
     * then appended to the package's list. If the file cannot be opened or parsed, nothing is
     * appended.
     */
    private void parseFeatureInfo(String packageName, String featurePath) {
        String desFilePath = String.format("%s/%s/%s/%s", USER_BOOK_ROOT,
                mPackageNameFileMap.get(packageName), featurePath, sLocaleDescription);
        // Falls back to the unlocalized description.xml when the localized file is missing.
        if (!useCountryLanguage(desFilePath)) {
            desFilePath = String.format("%s/%s/%s/%s", USER_BOOK_ROOT,
                    mPackageNameFileMap.get(packageName), featurePath, "description.xml");
        }
        InputStream is = null;
        try {
            is = mAssetManager.open(desFilePath);
            if (is != null) {
                mXmlParser.setInput(is, null);
                int event = mXmlParser.getEventType();
                String name = null;
                String value = null;
                GuideDetailItemData guideItem = new GuideDetailItemData();
                // Text is stored only when a closing tag matches the most recently opened one. For
                // <feature><title>T</title></feature>, "</title>" stores title=T, while
                // "</feature>" is ignored because the last opened tag is still "title".
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = mXmlParser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            value = mXmlParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            String endTag = mXmlParser.getName();
                            if (TextUtils.equals(name, endTag)) {
                                if (TextUtils.equals(name, "title")
                                        || TextUtils.equals(name, "header")
                                        || TextUtils.equals(name, "footer")) {
                                    guideItem.put(name, value);
                                } else {
                                    Log.w(TAG, "Invalid tag: " + name);
                                }
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                    }
                    event = mXmlParser.next();
                }

                // The folder "15_GetTheMusic", for example, gives the name "GetTheMusic".
                guideItem.put("name", parseFeatureNameFromPath(featurePath));
                String overviewPath = String.format("%s/%s/%s/%s", USER_BOOK_ROOT,
                        mPackageNameFileMap.get(packageName), featurePath, sLocaleOverview);
                // Uses the same fallback as the description: the localized overview image if
                // present, else overview.jpg.
                if (!useCountryLanguage(overviewPath)) {
                    overviewPath = String.format("%s/%s/%s/%s", USER_BOOK_ROOT,
                            mPackageNameFileMap.get(packageName), featurePath, "overview.jpg");
                }
                guideItem.put("body", overviewPath);

                ArrayList<GuideDetailItemData> guideItems = mPackageFeatures.get(packageName);
                if (guideItems == null) {
                    guideItems = new ArrayList<GuideDetailItemData>();
                    mPackageFeatures.put(packageName, guideItems);
                }
                guideItems.add(guideItem);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops everything up to and including the first underscore; a name without one is returned
     * unchanged.
     */
    private String parseFeatureNameFromPath(String featurePath) {
        int seqEndPos = featurePath.indexOf("_");
        if (seqEndPos != -1) {
            return featurePath.substring(seqEndPos + 1);
        } else {
            return featurePath;
        }
    }

    /**
     * Parses every entry of the package folder that has contents of its own. AssetManager.list
     * returns an empty array for plain files, so description and overview files are logged and
     * skipped. Excluded pairs are skipped without a log.
     */
    private void parsePackageFeaturesInfo(String packageName) {
        String userbookPath = String.format("%s/%s", USER_BOOK_ROOT,
                mPackageNameFileMap.get(packageName));
        try {
            String[] features = mAssetManager.list(userbookPath);
            for (String featurePath : features) {
                String fullFeaturePath = String.format("%s/%s", userbookPath, featurePath);
                if (!checkRemovedFeatureInTWBuild(packageName, featurePath)) {
                    String[] contents = mAssetManager.list(fullFeaturePath);
                    if (contents.length > 0) {
                        parseFeatureInfo(packageName, featurePath);
                    } else {
                        Log.w(TAG, "It is not a feature:" + fullFeaturePath);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether an asset at the path can be opened, treating any exception as absent; the
     * stream is opened only for this test and closed right away.
     */
    private boolean useCountryLanguage(String path) {
        InputStream fs = null;
        boolean exists = false;
        try {
            fs = mAssetManager.open(path);
            exists = true;
        } catch (Exception e) {
            exists = false;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return exists;
    }

    /**
     * Reads the package folder's description, localized or description.xml, and returns the last
     * text seen. That text is cleared to null whenever a closing tag's name differs from the most
     * recently opened tag, so a file consisting of <label>Phone</label> yields "Phone". Because
     * the return sits in finally, errors are logged and whatever value had been collected,
     * possibly null, is returned.
     */
    private synchronized String getExtraPackageAttribute(String packageFolder, String attrType) {
        String attrValue = null;
        InputStream is = null;
        String desFilePath = String.format("%s/%s/%s", USER_BOOK_ROOT, packageFolder,
                sLocaleDescription);
        if (!useCountryLanguage(desFilePath)) {
            desFilePath = String.format("%s/%s/%s", USER_BOOK_ROOT, packageFolder, "description.xml");
        }
        try {
            is = mAssetManager.open(desFilePath);
            if (is != null) {
                mXmlParser.setInput(is, null);
                int event = mXmlParser.getEventType();
                String src = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            src = mXmlParser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            attrValue = mXmlParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // a closing tag that differs from the last opened one drops the text
                            if (!TextUtils.equals(src, mXmlParser.getName())) {
                                attrValue = null;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                    }
                    event = mXmlParser.next();
                }
            } else {
                Log.w(TAG, "The extra package path:" + desFilePath);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
            return attrValue;
        }
    }

    /**
     * Parses the package's features on first request. If none could be parsed the map still has no
     * entry, so this returns null and the next call parses again.
     */
    public synchronized ArrayList<GuideDetailItemData> getPackageFeaturesInfo(String packageName) {
        List<GuideDetailItemData> infos = mPackageFeatures.get(packageName);
        if (infos == null) {
            parsePackageFeaturesInfo(packageName);
        }
        return mPackageFeatures.get(packageName);
    }

    /**
     * Counts folder entries without parsing them, leaving out names starting with "description" or
     * "overview" and excluded pairs. For example, description.xml, overview.png, 10_A and 20_B
     * give 2. Unlike getPackageFeaturesInfo, it does not check that an entry has contents.
     */
    public int getPackageFeatureCount(String packageName) {
        String userbookPath = String.format("%s/%s", USER_BOOK_ROOT,
                mPackageNameFileMap.get(packageName));
        int count = 0;
        try {
            String[] features = mAssetManager.list(userbookPath);
            for (String feature : features) {
                if (        (!feature.startsWith(DESCRIPTION))
                        && (!feature.startsWith(OVERVIEW))
                        && (!checkRemovedFeatureInTWBuild(packageName, feature))) {
                    count++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * When Build.IS_TW_BUILD is set, the two fixed package and feature-folder pairs below are
     * excluded; otherwise nothing is.
     */
    private boolean checkRemovedFeatureInTWBuild(String packageName, String feature) {
        if (Build.IS_TW_BUILD) {
            if ((packageName.equals("extra-com.android.phone") && feature.equals("35_YellowPages"))
                    || (packageName.equals("com.miui.player") && feature
                            .equals("15_GetTheMusic"))
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the asset root on first use and thereby also fills the folder map that the other
     * lookups need. An empty result leads to a rescan on the next call, and the cached list itself
     * is returned.
     */
    public synchronized ArrayList<String> getPackageList() {
        if (mPackageList.size() == 0) {
            parsePackageList();
        }
        return mPackageList;
    }

    /**
     * parsePackageInfo always stores a map, so the entry is built once and kept until reloadLocale
     * clears the cache.
     */
    public synchronized HashMap<String, String> getPackageInfo(String packageName) {
        HashMap<String, String> info = mPackageInfo.get(packageName);
        if (info == null) {
            parsePackageInfo(packageName);
        }
        return mPackageInfo.get(packageName);
    }

    /**
     * Fixed value that does not depend on the assets.
     */
    public String getVersion() {
        return "12";
    }

    /**
     * Counts the read feature names from Userbook.getPackageReadFeatures that match a parsed
     * item's getFeatrueName(); the break counts each read name at most once. For example, read A,
     * B and X against items A and B give 2. Returns 0 when the package has no parsed features.
     */
    public int getFeatureReadCound(ContentResolver contentResolver, String packageName) {
        List<String> readFeatureList = Userbook.getPackageReadFeatures(contentResolver, packageName,
                true);
        List<GuideDetailItemData> userbookItemList = getPackageFeaturesInfo(packageName);
        int readFeatureCount = 0;
        if (userbookItemList != null) {
            for (String readFeature : readFeatureList) {
                for (GuideDetailItemData item : userbookItemList) {
                    if (TextUtils.equals(item.getFeatrueName(), readFeature)) {
                        readFeatureCount++;
                        break;
                    }
                }
            }
        }
        return readFeatureCount;
    }
}
