package com.belnotra.sysdk.common;

import com.belnotra.sysdk.entity.InitEntity;

/**
 * The SDK's switches: the build's own, and those the server's init data sets.
 */
public class Config {
    /**
     * Process-wide mutable statics. Every flag starts false.
     */
    public static boolean DEBUG = false;
    public static boolean LOG_ENABLE = false;

    public static boolean PAY_MODE_H5 = false;
    public static boolean IS_TO_MWSY = false;
    public static boolean UNDER_AGE_MODEL = false;
    public static boolean VISITOR_MODEL = false;
    public static boolean FORCE_REAL_NAME = false;

    /**
     * Null until the init data is stored here, so callers must check before reading it.
     */
    public static InitEntity initEntity;

    public static InitEntity getInitEntity() {
        return initEntity;
    }
}
