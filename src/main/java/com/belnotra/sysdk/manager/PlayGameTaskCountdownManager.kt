/*
 * Counts play time in one-second ticks on a background timer and reports the task as done once the
 * count reaches a limit taken from the user's activity info. On each tick the count is appended,
 * together with a timestamp, to a file on external storage. start() reads the last record so the
 * count carries over between sessions. When the task resets daily, a record from another day
 * starts the count again at zero. release() stops the timer and closes both file streams, and the
 * module then returns to a state where start() can run again.
 */
package com.belnotra.sysdk.manager

import android.os.Environment

import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.utils.FileUtils
import com.belnotra.sysdk.utils.LogUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.timerTask
import kotlin.jvm.JvmStatic

/**
 * Describe: 游戏做任务
 */
object PlayGameTaskCountdownManager {
    /**
     * Epoch seconds at which the last record was written.
     */
    private var mLastSaveTime = 0L

    private var mTimerTask: TimerTask? = null
    private var mTimer: Timer? = null
    /**
     * The number of ticks so far, which is seconds of play because one tick runs every CYCLE_TIME
     * ms.
     */
    private var mPlayGameTime = 0

    private val mSavePath: String
    private val mSaveName: String
    init {
        mSavePath = Environment.getExternalStorageDirectory().path + "/mwzs/task/"
        // Each APP_ID has its own record file.
        mSaveName = ".temp_play_task_${SdkConstants.APP_ID}"
    }

    private const val CYCLE_TIME = 1000L

    /**
     * This is read once on first use, so later changes to user info are not seen; when it is null
     * the limit is 60 and there is no daily reset.
     */
    private val mActivityInfo: UserInfo.ActivityInfo? by lazy { UserInfoManager.sUserInfoData?.user?.activity_info }

    fun start() {
        // A second start() while running does nothing.
        if (mTimer == null && mTimerTask == null) {
            mPlayGameTime = readSavedPlayTime()
            // A daemon timer, so it does not keep the process alive; the task body runs on the
            // timer's thread.
            mTimer = Timer(true)
            // 每个周期累加游戏时长，达到任务时长后上报
            mTimerTask = timerTask {
                mPlayGameTime++
                savePlayTime()
                // Compares an Int with a Float limit: with the default 60f and no saved count, the
                // 60th tick passes, which is about 59 s after start because the first tick runs at
                // once.
                if (mPlayGameTime >= getTimeLimit()) {
                    postTaskCompleted()
                    // Cancels the timer from inside its own task; the tick in progress still
                    // finishes.
                    release()
                }
            }
            mTimer?.schedule(mTimerTask, 0, CYCLE_TIME)
        }
    }

    internal fun postTaskCompleted() {
        Network.request<Any> {
            showDialog = false
            showErrorToast = false
            // Sends the count with no dialog and no error toast.
            request(ContextProvider.context, RetrofitClient.api.reportPlayTask(mPlayGameTime))
        }
    }

    private var mFos: FileOutputStream? = null
    private var mFis: FileInputStream? = null
    internal fun savePlayTime() {
        try {
            // Opening a FileOutputStream without append truncates the file. start() reads the
            // saved count before the first save, so that count is carried into the new file.
            if (mFos == null) {
                val saveFile = FileUtils.createFile(mSavePath, mSaveName)
                LogUtils.i("PlayGameTaskCountdownManager:" + saveFile.path)
                mFos = FileOutputStream(saveFile)
            }
            //跨天则重置游戏时间
            if (mActivityInfo?.shouldResetTimeInDifferentDay == true && !isSameDay()) {
                mPlayGameTime = 0
                // Returns without writing, so this tick leaves no record and the next tick writes
                // a count of 1.
                return
            }
            mLastSaveTime = System.currentTimeMillis() / 1000
            // A count of 42 at second 1000 appends "42|1000&".
            val content = "$mPlayGameTime|$mLastSaveTime&"
            LogUtils.i("PlayGameTaskCountdownManager:write data $content")
            mFos?.write(content.toByteArray())
            mFos?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isSameDay(): Boolean {
        try {
            // The read stream is opened once and shared with readSavedPlayTime(); readBytes()
            // drains it, so later reads get only bytes written since the last read.
            if (mFis == null) {
                val saveFile = File(mSavePath + mSaveName)
                mFis = FileInputStream(saveFile)
            }
            mFis?.let {
                val data = String(it.readBytes())
                LogUtils.d("PlayGameTaskCountdownManager:isSameDay：$data")
                // For "3|100&4|101&" this gives "4|101". If nothing new was written, the data is
                // empty, indexing [1] throws, and the catch leads to a return of true.
                val lastRecord = data.trimEnd('&').split("&").last()
                val time = lastRecord.split("|")[1]
                return if (time.isNotEmpty()) {
                    FileUtils.isSameDay(System.currentTimeMillis() / 1000, time.toLong())
                } else {
                    // An empty timestamp counts as another day, which resets the count.
                    false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Any failure, including a missing file, counts as the same day, so the count is not
        // reset.
        return true
    }

    private fun readSavedPlayTime(): Int {
        try {
            if (mFis == null) {
                val saveFile = File(mSavePath + mSaveName)
                mFis = FileInputStream(saveFile)
            }
            mFis?.let {
                val data = String(it.readBytes())
                LogUtils.d("PlayGameTaskCountdownManager:isSameDay：$data")
                // The last record is the newest count; one of another day counts as 0 when the task resets daily.
                val record = data.trimEnd('&').split("&").last().split("|")
                // A record without a timestamp throws here and falls through to return 0.
                if (mActivityInfo?.shouldResetTimeInDifferentDay == true && !FileUtils.isSameDay(System.currentTimeMillis() / 1000, record[1].toLong())) {
                    return 0
                }
                // A count that is not a number reads as 0.
                return record[0].toIntOrNull() ?: 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A missing file or any read error starts the count from zero.
        return 0
    }

    internal fun getTimeLimit() : Float {
        // The default is 60 ticks when there is no activity info or no duration.
        return mActivityInfo?.sample_duration ?: 60f
    }


    /**
     * Exposed as a static method for Java callers.
     */
    @JvmStatic fun release() {
        mTimer?.cancel()
        mTimer = null
        mTimerTask = null
        mFis?.close()
        mFos?.close()
        // closed streams cannot be used again: the next start() opens new ones
        mFis = null
        mFos = null
    }

}
