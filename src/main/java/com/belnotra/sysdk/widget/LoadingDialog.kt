/*
 * A loading Dialog themed by a style looked up by name, with cancelling by back key and by outside
 * touch both off unless the constructor enables them.
 */
package com.belnotra.sysdk.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.belnotra.sysdk.utils.ResourceUtils

class LoadingDialog constructor(
    private val ctx: Context,
    private val canceledOnTouchOutside: Boolean = false,
    private val cancelable: Boolean = false
) : Dialog(ctx, ResourceUtils.getStyleId(ctx, "mw_style_dialog_loading")) {

    override fun onStart() {
        super.onStart()
        // Applied on every start, so each show uses the constructor values.
        setCanceledOnTouchOutside(canceledOnTouchOutside)
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceUtils.getLayoutId(ctx, "mw_loading"))
    }
}
