/*
 * Caps the height measure spec at maxHeight before the WebView measures itself.
 */
package com.belnotra.sysdk.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView no taller than maxHeight pixels (0 = no limit).
 */
class MaxHeightWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var maxHeight: Int = 0
        set(value) {
            field = value
            // requestLayout makes a new limit take effect at the next measure.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeight > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            heightSpec = when (mode) {
                // EXACTLY and AT_MOST keep their mode and take the smaller size, so AT_MOST 1200
                // with maxHeight 800 becomes AT_MOST 800. UNSPECIFIED becomes AT_MOST maxHeight,
                // so the view is never taller than the limit.
                MeasureSpec.EXACTLY -> MeasureSpec.makeMeasureSpec(minOf(size, maxHeight), MeasureSpec.EXACTLY)
                MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(minOf(size, maxHeight), MeasureSpec.AT_MOST)
                else -> MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
