/*
 * Lets a TextView take a TextWatcher that is set up by a block. Only afterTextChanged runs any
 * code; the other two callbacks do nothing.
 */
package com.belnotra.sysdk.ext

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * A TextWatcher set up with a block, e.g. `addTextChangedListenerDsl { afterTextChanged { } }`.
 */
class TextWatchDsl : TextWatcher {
    private var afterBlock: ((Editable?) -> Unit)? = null

    /**
     * A second call replaces the block rather than adding a second one.
     */
    fun afterTextChanged(block: (Editable?) -> Unit) {
        afterBlock = block
    }

    override fun afterTextChanged(s: Editable?) {
        afterBlock?.invoke(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}

fun TextView.addTextChangedListenerDsl(init: TextWatchDsl.() -> Unit) {
    val watcher = TextWatchDsl()
    // The block runs before the watcher is added, so the after block is already set when the first
    // change arrives.
    watcher.init()
    addTextChangedListener(watcher)
}
