/*
 * The getTaskList reply: current points, the tasks and the purchase card.
 */
package com.belnotra.sysdk.entity

class TaskListEntity(
    val current_integral: Int = 0,
    val task_list: List<TaskItemEntity> = listOf(),
    val purchase_card: PurchaseCard = PurchaseCard()
)
