package com.belnotra.sysdk.common.java;

import android.content.Context;

/**
 * The game's activity, kept from BelnoTraGame.init for the parts that have no context of their own.
 */
public class ContextProvider {
    /**
     * Null until set; readers must not assume a context is there.
     */
    public static Context context;
}
