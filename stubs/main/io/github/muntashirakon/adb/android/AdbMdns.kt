// Stand-in for libadb-android's AdbMdns: instead of mDNS it watches the ports the adbd stand-in
// (standin.device.Adbd) announces for a service type, reporting each change to the listener.
package io.github.muntashirakon.adb.android

import android.content.Context
import java.net.InetAddress
import standin.device.Adbd

class AdbMdns(context: Context, private val serviceType: String, private val listener: OnAdbDaemonDiscoveredListener) {
    fun interface OnAdbDaemonDiscoveredListener {
        fun onPortChanged(hostAddress: InetAddress?, port: Int)
    }

    @Volatile private var running = false

    fun start() {
        if (running) return
        running = true
        Thread {
            var last = -1
            while (running) {
                val port = Adbd.announced(serviceType)
                if (port != last) {
                    last = port
                    listener.onPortChanged(if (port > 0) InetAddress.getLoopbackAddress() else null, port)
                }
                Thread.sleep(50)
            }
        }.apply { isDaemon = true; name = "mdns-$serviceType"; start() }
    }

    fun stop() { running = false }
}
