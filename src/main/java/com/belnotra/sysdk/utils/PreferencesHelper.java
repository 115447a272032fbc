/*
 * Keeps the SDK's persisted values in one private SharedPreferences file: the privacy-consent
 * flag, the auto-login user id and token, three notice flags and two sets of notice ids. Every
 * accessor looks the file up again through sp(). Every write uses apply, so the in-memory value
 * changes at once and the disk write happens in the background.
 */
package com.belnotra.sysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnotra.sysdk.common.java.ContextProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * What the SDK remembers between starts.
 */
public class PreferencesHelper {
    private static final String NAME = "belnotra_sdk";
    private static final String AGREE_PRIVATE = "agree_private";
    private static final String AUTH_LOGIN_TOKEN = "auth_login_token";
    private static final String AUTH_LOGIN_USER_ID = "auth_login_user_id";
    private static final String SHOW_NOTICE1 = "show_notice1";
    private static final String SHOW_NOTICE2 = "show_notice2";
    private static final String SHOW_NOTICE3 = "show_notice3";
    private static final String NOTICE2_IDS = "notice2_ids";
    private static final String NOTICE3_IDS = "notice3_ids";

    /**
     * ContextProvider.context must be set before any accessor runs, because every read and write
     * goes through this lookup.
     */
    private static SharedPreferences sp() {
        return ContextProvider.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAgreePrivate() {
        return sp().getBoolean(AGREE_PRIVATE, false);
    }

    public static void setAgreePrivate() {
        sp().edit().putBoolean(AGREE_PRIVATE, true).apply();
    }

    public static String getAuthLoginToken() {
        return sp().getString(AUTH_LOGIN_TOKEN, "");
    }

    public static String getAuthLoginUserId() {
        return sp().getString(AUTH_LOGIN_USER_ID, "");
    }

    public static void setAuthLogin(String userId, String token) {
        // Both values are written in one edit, so a reader never sees a new user id paired with
        // the old token.
        sp().edit().putString(AUTH_LOGIN_USER_ID, userId).putString(AUTH_LOGIN_TOKEN, token).apply();
    }

    /**
     * Notice 1 defaults to true and its setter can turn it either way; notices 2 and 3 default to
     * false, and their setters only ever store true.
     */
    public static boolean isShowNotice1() {
        return sp().getBoolean(SHOW_NOTICE1, true);
    }

    public static void setShowNotice1(boolean show) {
        sp().edit().putBoolean(SHOW_NOTICE1, show).apply();
    }

    public static boolean isShowNotice2() {
        return sp().getBoolean(SHOW_NOTICE2, false);
    }

    public static void setShowNotice2() {
        sp().edit().putBoolean(SHOW_NOTICE2, true).apply();
    }

    public static boolean isShowNotice3() {
        return sp().getBoolean(SHOW_NOTICE3, false);
    }

    public static void setShowNotice3() {
        sp().edit().putBoolean(SHOW_NOTICE3, true).apply();
    }

    public static Set<String> getNotice2Ids() {
        // The set returned by getStringSet must not be modified, so callers get a copy they can
        // change freely.
        return new HashSet<>(sp().getStringSet(NOTICE2_IDS, new HashSet<String>()));
    }

    public static void setNotice2Ids(String id) {
        addId(NOTICE2_IDS, id);
    }

    public static Set<String> getNotice3Ids() {
        return new HashSet<>(sp().getStringSet(NOTICE3_IDS, new HashSet<String>()));
    }

    public static void setNotice3Ids(String id) {
        addId(NOTICE3_IDS, id);
    }

    private static void addId(String key, String id) {
        // Reads, copies, adds and writes back: an id that is already present leaves the set
        // unchanged, and storing the copy rather than the returned set makes the change persist.
        Set<String> ids = new HashSet<>(sp().getStringSet(key, new HashSet<String>()));
        ids.add(id);
        sp().edit().putStringSet(key, ids).apply();
    }
}
