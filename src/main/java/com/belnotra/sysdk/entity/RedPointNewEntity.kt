/*
 * The getNewRedPoint reply. hasNewActivity is false when the id is null or empty, or once
 * readActivity has run.
 */
package com.belnotra.sysdk.entity

class RedPointNewEntity(
    val new_activity_id: String? = null
) {
    @Transient
    private var read = false

    fun hasNewActivity(): Boolean = !new_activity_id.isNullOrEmpty() && !read

    fun readActivity() {
        read = true
    }
}
