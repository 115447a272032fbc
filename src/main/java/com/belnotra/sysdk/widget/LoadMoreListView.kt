/*
 * Turns scrolling to the bottom into one load-more call at a time. The scroll listener set in init
 * calls loadMore, which runs the listener only when one is set and no load is running or finished.
 */
package com.belnotra.sysdk.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView

/**
 * Calls the load-more listener when the last row becomes visible. The caller ends each load with
 * setLoadCompleted(), or loadMoreEnd() when there are no more pages.
 */
class LoadMoreListView : ListView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var onLoadMore: (() -> Unit)? = null
    private var isLoading = false
    private var isEnd = false

    init {
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Fires when the last row is on screen, for example first 10 + visible 5 >= total
                // 15; an empty list (total 0) never fires.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore()
                }
            }
        })
    }

    private fun loadMore() {
        val listener = onLoadMore ?: return
        if (isLoading || isEnd) {
            return
        }
        // isLoading is set before the listener runs, so scroll events during the load are ignored
        // until setLoadCompleted or loadMoreEnd clears it.
        isLoading = true
        listener()
    }

    fun setOnLoadMoreListener(listener: () -> Unit) {
        onLoadMore = listener
    }

    fun setLoadCompleted() {
        isLoading = false
    }

    fun loadMoreEnd() {
        isLoading = false
        // Nothing in this class clears isEnd, so once it is set no later scroll loads more.
        isEnd = true
    }
}
