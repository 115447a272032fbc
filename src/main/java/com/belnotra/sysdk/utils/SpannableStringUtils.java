/*
 * Builds styled text piece by piece. Each append records where the new piece starts, and
 * setForegroundColor colours the text from that point to the end.
 */
package com.belnotra.sysdk.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpannableStringUtils {

    public static Builder getBuilder(CharSequence text) {
        return new Builder(text);
    }

    /**
     * Styles apply to the piece appended last (the initial text counts as the first piece).
     */
    public static class Builder {
        private final SpannableStringBuilder builder = new SpannableStringBuilder();
        private int start;

        private Builder(CharSequence text) {
            append(text);
        }

        public Builder append(CharSequence text) {
            // start is taken before appending: after "ab" then "cd" it is 2, and a colour covers
            // 2..4. A null piece leaves start at the end, so setForegroundColor then adds no span.
            start = builder.length();
            if (text != null) {
                builder.append(text);
            }
            return this;
        }

        public Builder setForegroundColor(int color) {
            if (builder.length() > start) {
                builder.setSpan(new ForegroundColorSpan(color), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return this;
        }

        public SpannableStringBuilder create() {
            return builder;
        }
    }
}
