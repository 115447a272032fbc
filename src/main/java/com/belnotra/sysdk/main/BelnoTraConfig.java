/*
 * Holds the game's settings for the SDK, built through the nested Builder. create() returns a
 * fresh builder, its setters chain, and build() copies the builder's current values into a new
 * config whose fields cannot change. Fields left unset stay null or false.
 */
package com.belnotra.sysdk.main;

/**
 * The game's settings for the SDK.
 */
public class BelnoTraConfig {
    private final String appId;
    private final String clientKey;
    private final boolean logEnable;
    private final int screenType;

    /**
     * Values are copied at build time, so changing or reusing the builder afterwards leaves a
     * config already built as it was.
     */
    private BelnoTraConfig(Builder builder) {
        appId = builder.appId;
        clientKey = builder.clientKey;
        logEnable = builder.logEnable;
        screenType = builder.screenType;
    }

    public static Builder create() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /**
     * 1 landscape, 2 portrait
     */
    public int getScreenType() {
        return screenType;
    }

    public static class Builder {
        private String appId;
        private String clientKey;
        private boolean logEnable;
        /**
         * The screen type is 1, landscape per the getter's comment, unless setScreenType is
         * called.
         */
        private int screenType = 1;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setClientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public Builder setLogEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public Builder setScreenType(int screenType) {
            this.screenType = screenType;
            return this;
        }

        public BelnoTraConfig build() {
            return new BelnoTraConfig(this);
        }
    }
}
