package com.belnotra.sysdk.entity

import java.io.Serializable

class ActivityEntity(
    val id: String = "",
    val title: String? = null,
    /** 0 notice, 1-5 event kinds, 9 guide */
    val level: Int = 0,
    /** as shown for level 0, epoch seconds otherwise */
    val add_time: String = "",
    val start_time: String? = null,
    val end_time: String? = null,
    val content: String = "",
    private var is_read: Int = 0
) : Serializable {
    /**
     * Only 1 reads as read; 0 and every other value count as unread.
     */
    val isRead: Boolean get() = is_read == 1

    /**
     * Changes only this object's flag; a reloaded copy brings the server's value again.
     */
    fun set_read(read: Int) {
        is_read = read
    }
}
