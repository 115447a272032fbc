package com.belnotra.sysdk.entity

class RedPointNewEntity(
    var new_activity_id: String? = null
) {
    fun hasNewActivity(): Boolean = !new_activity_id.isNullOrEmpty()

    fun readActivity() {
        new_activity_id = null
    }
}
