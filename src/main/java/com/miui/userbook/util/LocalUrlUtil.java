/*
 * Builds the keys that name the device's guide data and the signed URL used to ask a server for
 * updates, all from four codes: device model, sales channel, carrier and UI language.
 * getBaseDataUrl and getVersionKey join those codes as lowercase text. getUpdateRequestUrl first
 * turns each code into a number through maps filled by init, then signs the request. One instance
 * is shared through getInstance and keeps the Context used to read the local version from
 * UserbookUpdateManager. The code helpers are static and store their last result in static fields.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import miui.os.Build;

public class LocalUrlUtil {
    private static final String CHANNEL_TH = "TH";
    private static final String CHANNEL_IN = "IN";
    private static final String CHANNEL_PH = "PH";
    private static final String CHANNEL_MY = "MY";
    private static final String CHANNEL_SG = "SG";
    private static final String CHANNEL_HK = "HK";
    private static final String CHANNEL_TW = "TW";
    private static final String CHANNEL_VN = "VN";
    private static final String CHANNEL_CN = "CN";
    private static final String CHANNEL_ID = "ID";
    private static final String LANGUAGE_CHS = "chs";
    private static final String LANGUAGE_CHT = "cht";
    private static final String LANGUAGE_EN = "en";
    private static final String LANGUAGE_ML = "ml";
    private static final String LANGUAGE_TH = "th";
    private static final String LANGUAGE_TL = "tl";
    private static final String LANGUAGE_VI = "vi";
    private static final String LANGUAGE_IN = "in";
    private static final String LANGUAGE_HI = "hi";
    private static final String OPERATOR_CHINAMOBILE = "cm";
    private static final String OPERATOR_CHINAUNICOM = "cu";
    private static final String OPERATOR_CHINATELECOM = "ct";
    private static final String OPERATOR_STANDARD = "sd";
    private static final String PREFIX = "manual";
    private static final String MODEL_THREE = "mi3";
    private static final String MODEL_FOUR = "mif";
    private static final String MODEL_HONGMI = "hm2";
    /**
     * The default server URL already holds a query string, so every parameter is added with "&".
     */
    private static final String NEWSERVER_URL = "http://www.miui.com/api.php?mod=manual";
    public static final String SERVER_URL_PROPERTY = "userbook.server.url";
	/**
	 * Appended after the sorted values only for hashing; it never appears in the URL.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
    private static final String TAG = "Userbook";
	
    /**
     * Code-to-number tables, read only by getUpdateRequestUrl and filled by init from the
     * constructor.
     */
    private HashMap<String, Integer> mModel = new HashMap<String, Integer>();
    private HashMap<String, Integer> mChannel = new HashMap<String, Integer>();
    private HashMap<String, Integer> mOperator = new HashMap<String, Integer>();
    private HashMap<String, Integer> mLang = new HashMap<String, Integer>();

    /**
     * When no branch in getModel or getChannel matches, the field keeps its earlier value, which
     * is null until one has matched.
     */
    private static String model;
    private static String channel;
	private static String language;
	private static String country;

    private static LocalUrlUtil urlInstance;
    private Context mContext;

    /**
     * Lazy and unsynchronized: the first caller's Context is kept for the life of the process, and
     * later arguments are ignored.
     */
    public static LocalUrlUtil getInstance(Context context) {
        if (urlInstance == null) {
            urlInstance = new LocalUrlUtil(context);
        }
        return urlInstance;
    }

    public LocalUrlUtil(Context context) {
        mContext = context;

        init();
    }

    public void init() {
        mLang.put(LANGUAGE_CHS, 1);
        mLang.put(LANGUAGE_CHT, 2);
        mLang.put(LANGUAGE_EN, 3);
        mLang.put(LANGUAGE_ML, 94);
        mLang.put(LANGUAGE_TH, 154);
        mLang.put(LANGUAGE_TL, 155);
        mLang.put(LANGUAGE_VI, 156);
        mLang.put(LANGUAGE_IN, 157);
        mLang.put(LANGUAGE_HI, 158);
        mModel.put(MODEL_THREE, 5);
        mModel.put(MODEL_HONGMI, 9);
        mChannel.put(CHANNEL_CN, 1);
        mChannel.put(CHANNEL_HK, 2);
        mChannel.put(CHANNEL_TW, 3);
        mChannel.put(CHANNEL_SG, 4);
        mChannel.put(CHANNEL_MY, 5);
        mChannel.put(CHANNEL_PH, 6);
        mChannel.put(CHANNEL_IN, 7);
        mChannel.put(CHANNEL_TH, 8);
        mChannel.put(CHANNEL_VN, 9);
        mChannel.put(CHANNEL_ID, 10);
        mOperator.put(OPERATOR_STANDARD, 0);
        mOperator.put(OPERATOR_CHINAMOBILE, 1);
        mOperator.put(OPERATOR_CHINAUNICOM, 2);
        mOperator.put(OPERATOR_CHINATELECOM, 3);

    }

    /**
     * Example: codes mi3, CN, sd, chs and local version 12 give "manual_mi3_cn_sd_chs_12";
     * lowercasing turns the upper-case channel code into "cn".
     */
    public String getBaseDataUrl() {
        String currentDataPath = String.format("%s_%s_%s_%s_%s_%s",
                PREFIX, getModel(), getChannel(),
                getOperator(), getLanguage(), UserbookUpdateManager.getLocalVersion(mContext));
        return currentDataPath.toLowerCase();
    }

	/**
	 * Same key without the version, so it stays the same across data updates.
	 */
	public String getVersionKey() {
		String currentDataPath = String.format("%s_%s_%s_%s_%s",
				PREFIX, getModel(), getChannel(), getOperator(), getLanguage());
		return currentDataPath.toLowerCase();
	}

    /**
     * Every code must have an entry in its map. A missing one, such as a carrier name other than
     * sd, cm, cu or ct, makes get return null and toString throw NullPointerException.
     */
    public String getUpdateRequestUrl() {
        String model = mModel.get(getModel()).toString();
        String channel = mChannel.get(getChannel()).toString();
        String operator = mOperator.get(getOperator()).toString();
        String lang = mLang.get(getLanguage()).toString();
        String version = UserbookUpdateManager.getLocalVersion(mContext);
        return getDataPath(model, channel, operator, lang, version);
    }
	
	private String getDataPath(final String model, final String channel, final String operator, final String lang, final String version) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lang", lang);
        params.put("model", model);
        params.put("channel", channel);
        params.put("operator", operator);
        params.put("version", version);

        // Sorting gives the order channel, lang, model, operator, version, used both for the token
        // and for the query string.
        String[] keyArray = params.keySet().toArray(new String[0]);
        Arrays.sort(keyArray);

        StringBuilder strValue = new StringBuilder();
        // Example: channel 1, lang 1, model 5, operator 0 and version 12 concatenate to "115012";
        // the key is then appended and the whole string hashed.
        for (String key: keyArray) {
            strValue.append(params.get(key));
        }
        strValue.append(API_KEY);

        String token = MD5Util.MD5_32(strValue.toString());

        StringBuilder reqUrl = new StringBuilder();
        // When set, the userbook.server.url property replaces the default; it must already contain
        // a "?" because parameters are joined with "&".
        reqUrl.append(SystemProperties.get(SERVER_URL_PROPERTY, NEWSERVER_URL));

        for (String key: keyArray) {
            reqUrl.append("&").append(key).append("=").append(params.get(key));
        }
        reqUrl.append("&").append("token").append("=").append(token);

        Log.v(TAG, "reqUrl = " + reqUrl);
        // trim removes only leading and trailing whitespace, such as any carried in from the
        // property.
        return reqUrl.toString().trim();
    }

    /**
     * The first matching flag decides. With neither set, an error is logged and the previous
     * value, possibly null, is returned.
     */
    private static String getModel() {
		if(Build.IS_XIAOMI) {
			model = MODEL_THREE;
		} else if(Build.IS_HONGMI) {
			model = MODEL_HONGMI;
		} else {
			Log.e(TAG, "URLUtil getModel error");
		}
        return model;
    }
	
    /**
     * Region flags are tested in the order below and the first true one wins. A non-international
     * build gets CN, and an international build matching none keeps the previous value.
     */
    private static String getChannel() {
		if (Build.IS_TW_BUILD) {
             channel = CHANNEL_TW;
        } else if (Build.IS_HK_BUILD) {
            channel = CHANNEL_HK;
        } else if (Build.IS_SG_BUILD) {
            channel = CHANNEL_SG;		  
        } else if (Build.IS_MY_BUILD) {
            channel = CHANNEL_MY;		  
        } else if (Build.IS_PH_BUILD) {
            channel = CHANNEL_PH;		  
        } else if (Build.IS_ID_BUILD) {
            channel = CHANNEL_ID;		  
        } else if(Build.IS_IN_BUILD ) {
            channel = CHANNEL_IN;		  		  
        } else if(Build.IS_TH_BUILD ) {
            channel = CHANNEL_TH;		  		  		  
        } else if(Build.IS_INTERNATIONAL_BUILD == false){
            channel = CHANNEL_CN;
        }	  
        return channel;
    }

    private static String getOperator() {
        // Falls back to "sd" when the carrier property is unset or empty.
        return SystemProperties.get("ro.carrier.name", OPERATOR_STANDARD);
    }
		
    /**
     * zh_TW and zh_HK map to cht and other zh regions to chs, while ms maps to ml. Unlisted
     * languages, vi included, fall back to en, and an empty language or country gives chs. Java
     * reports Indonesian as "in".
     */
    private static String getLanguage() {
		// Read on every call, so a locale change is picked up the next time a key or URL is built.
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		Log.v(TAG, "language = " + language + " , country = " + country);
		String lang;		
        if (!TextUtils.isEmpty(language)) {
	        if (!TextUtils.isEmpty(country)) {
	        	if(language.equals("zh")) {
					if(country.equals(CHANNEL_CN)) {     
						lang = LANGUAGE_CHS;
					} else if(country.equals(CHANNEL_TW) || country.equals(CHANNEL_HK)) {
						lang = LANGUAGE_CHT;                              
					} else {
						lang = LANGUAGE_CHS;
					}   
				} else if(language.equals("en")) {
					lang = LANGUAGE_EN;
				} else if(language.equals("ms")) {
					lang = LANGUAGE_ML;                                              
				} else if(language.equals("in")) {
					lang = LANGUAGE_IN;                                              
				} else if(language.equals("hi")) {
					lang = LANGUAGE_HI;	
				} else if(language.equals("tl")) {
					lang = LANGUAGE_TL;                                                    
				} else if(language.equals("th")) {
					lang = LANGUAGE_TH;				
				} else {
					lang = LANGUAGE_EN;	
				}
	        } else {
	            lang = LANGUAGE_CHS;
	        }
        } else {
            lang = LANGUAGE_CHS;
        }
        return lang;
    }	
}
