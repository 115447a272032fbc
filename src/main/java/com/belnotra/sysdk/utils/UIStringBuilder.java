package com.belnotra.sysdk.utils;

/**
 * A thin wrapper over StringBuilder for building sign strings.
 */
public class UIStringBuilder {
    private final StringBuilder builder = new StringBuilder();

    public UIStringBuilder append(String text) {
        // A null text is appended as the four characters "null".
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
