/*
 * Click listener that reloads the given dialog's activity list at its current page.
 */
package com.belnotra.sysdk.ui.user

import android.view.View

class ActivityListRetryListener(private val dialog: ActivityDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.getActivityList()
    }
}
