package com.belnotra.sysdk.entity

/**
 * Both lists are nullable, so an absent list must be handled like an empty one.
 */
class ActivityListEntity(
    /** the first page */
    val top: List<ActivityEntity>? = null,
    /** the later pages; empty ends the paging */
    val list: List<ActivityEntity>? = null,
    val is_new_id: String = ""
)
