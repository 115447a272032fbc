/*
 * A notice with an id, content, and an optional title and qq.
 */
package com.belnotra.sysdk.entity

class NoticeEntity(
    val id: String = "",
    val title: String? = null,
    val content: String = "",
    val qq: String? = null
)
