/*
 * Builds the address of the device's manual page from build flags, a carrier system property and
 * the default locale. getRequestUrl is the only entry point; it calls getModel, getChannel,
 * getOperator and getLanguage in that order and joins their results with underscores. getModel and
 * getChannel write static fields, so when no flag matches they return what an earlier call stored,
 * initially null. String concatenation writes any null part into the URL as the text "null".
 */
package com.miui.userbook.util;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import miui.os.Build;

public class URLUtil {
    private static final String SERVER_URL = "http://www.miui.com/data/attachment/manual/manual_";
    private static final String MODEL_THREE = "MI3";
    private static final String MODEL_HONGMI = "hm2";
    private static final String LANGUAGE_CHS = "CHS"; // simple chinese
    private static final String LANGUAGE_CHT = "CHT"; // traditional chinese
    private static final String LANGUAGE_EN = "EN";
    private static final String CHANNEL_CN = "CN";
    private static final String CHANNEL_TW = "TW";
    private static final String CHANNEL_HK = "HK";
    private static final String CHANNEL_SG = "SG";
    private static final String CHANNEL_MY = "MY";
    private static final String OPERATOR_STANDARD = "sd";

    private static String channel = null; // TW, HK, SG, MY or CN
    private static String model = null;  // MI3 or hm2
    private static String language = null;
    private static String country = null;

    /**
     * Example: an MI3 China build with no carrier set and a zh_CN locale gives
     * manual_MI3_CN_sd_CHS/index.htm, then manual_mi3_cn_sd_chs/index.htm, because the whole
     * string is lowercased.
     */
    public static String getRequestUrl() {
        String combinableUrl = SERVER_URL + getModel() + "_"
                + getChannel() + "_" + getOperator() + "_"
                + getLanguage();
        String url = combinableUrl + "/index.htm";
        // file page name still lowercase
        return url.toLowerCase();
    }

    /**
     * MI3 is checked first, so a build with both flags set yields MI3.
     */
    private static String getModel() {
        if (Build.IS_MITHREE) {
            model = MODEL_THREE;
        } else if (Build.IS_HONGMI) {
            model = MODEL_HONGMI;
        } else {
            Log.e("Userbook", "URLUtil getModel error");
        }

        return model;
    }

    /**
     * Regional flags are tested before the international flag, so an international build outside
     * TW, HK, SG and MY leaves channel unchanged.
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
        } else if (!Build.IS_INTERNATIONAL_BUILD) {
            channel = CHANNEL_CN;
        }

        return channel;
    }

    private static String getOperator() {
        // Returns "sd" when ro.carrier.name is not set.
        return SystemProperties.get("ro.carrier.name", OPERATOR_STANDARD);
    }

    /**
     * zh_TW and zh_HK choose CHT and other zh regions CHS; any other language with a country maps to EN, and
     * an empty language or country maps to CHS.
     */
    private static String getLanguage() {
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(language)) {
            if (!TextUtils.isEmpty(country)) {
                if (language.equals("zh")) {
                    if (country.equals("CN")) {
                        //simple chinese
                        return LANGUAGE_CHS;
                    } else if (country.equals("TW") || country.equals("HK")) {
                        //traditional chinese
                        return LANGUAGE_CHT;
                    } else {
                        // Chinese in any other region, such as zh_SG, reads simple chinese.
                        return LANGUAGE_CHS;
                    }
                } else if (language.equals("en")) {
                    return LANGUAGE_EN;
                } else {
                    // the default value
                    return LANGUAGE_EN;
                }
            } else {
                // the default value
                return LANGUAGE_CHS;
            }
        } else {
            // the default value
            return LANGUAGE_CHS;
        }
    }
}
