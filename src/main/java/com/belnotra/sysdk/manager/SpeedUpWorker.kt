/*
 * Sends the speed multiplier and fast-forward type as a UDP datagram to port 3178 on localhost,
 * through SpeedUpManager's shared socket.
 */
package com.belnotra.sysdk.manager

import com.belnotra.sysdk.common.Config
import java.net.DatagramPacket
import java.net.InetAddress

/**
 * 将加速倍率和快进模式以 "倍率,模式" 的形式发送到本机 3178 端口
 */
internal class SpeedUpWorker(private val progress: Float) : Runnable {
    override fun run() {
        val ip = InetAddress.getByName("127.0.0.1")
        // A progress of zero or less is sent as 0.5.
        val speedToString = if (progress <= 0) {
            "0.5,"
        } else {
            "$progress,"
        }
        val speedAndMode = "$speedToString${Config.initEntity?.fast_forward_type}"
        val packet = DatagramPacket(
            speedAndMode.toByteArray(),
            speedAndMode.length,
            ip,
            3178
        )
        SpeedUpManager.mSocket.send(packet)
    }
}
