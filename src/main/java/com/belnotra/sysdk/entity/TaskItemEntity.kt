/*
 * One task in the getTaskList reply.
 */
package com.belnotra.sysdk.entity

class TaskItemEntity(
    val amounts: Int = 0,
    val complete_num: Int = 0,
    val daily_reward_nums: Int = 0,
    val task_name: String? = null,
    val img_url: String? = null,
    /** 1 a pay task */
    val task_type: Int = 0
) {
    /**
     * True once complete_num reaches daily_reward_nums: 3 of 3 is complete, and with both at 0 the
     * task already counts as complete.
     */
    val isCompleteTask: Boolean get() = complete_num >= daily_reward_nums
    val isPayType: Boolean get() = task_type == 1
}
