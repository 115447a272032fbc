package com.belnotra.sysdk.manager

import java.net.DatagramSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends the speed-up rate to the local speed-up service; see SpeedUpWorker.
 */
object SpeedUpManager {

    /**
     * One socket for the whole process, created on the first send.
     */
    val mSocket: DatagramSocket by lazy { DatagramSocket() }

    /** One daemon thread, so sends keep their order and never keep the process alive. */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SpeedUpManager").apply { isDaemon = true }
        }
    }

    fun speedUp(progress: Float) {
        executor.execute {
            try {
                SpeedUpWorker(progress).run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
