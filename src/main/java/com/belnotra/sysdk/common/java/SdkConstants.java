/*
 * Keeps SDK-wide settings in mutable static fields and derives the channel id and an
 * orientation-independent screen size from ContextProvider.context, which must be set before any
 * getter runs.
 */
package com.belnotra.sysdk.common.java;

import android.text.TextUtils;

import com.belnotra.sysdk.utils.ChannelUtils;
import com.belnotra.sysdk.utils.ScreenUtils;

public class SdkConstants {

    public static final String SDK_VERSION = "5.0";
    public static final String SDK_VERSION_CODE = "8";

    public static String APP_ID;
    public static String CLIENT_KEY;
    public static String PAY_CENTER_URL = "";
    public static String PAY_QUERY_URL = "";
    public static final String SYSTEM = "1";
    public static String sChannel = "";
    public static int SCREEN_TYPE = 1;

    /**
     * The first non-empty channel from ChannelUtils is cached in sChannel; an empty result is
     * looked up again on the next call.
     */
    public static String getChannelId(){
        if (!TextUtils.isEmpty(sChannel)){
            return sChannel;
        }

        sChannel = ChannelUtils.getChannel(ContextProvider.context);
        return sChannel;
    }

    /**
     * Returns the shorter screen side whatever the orientation: 1920x1080 and 1080x1920 both give
     * 1080, while getScreenHeight gives 1920.
     */
    public static int getScreenWidth(){
        return Math.min(ScreenUtils.getScreenWidth(ContextProvider.context),
                ScreenUtils.getScreenHeight(ContextProvider.context));
    }

    public static int getScreenHeight(){
        return Math.max(ScreenUtils.getScreenWidth(ContextProvider.context),
                ScreenUtils.getScreenHeight(ContextProvider.context));
    }
}
