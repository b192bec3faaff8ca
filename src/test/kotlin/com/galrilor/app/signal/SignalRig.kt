package com.galrilor.app.signal

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.galrilor.app.account.Account
import com.galrilor.app.pairing.PairingStore
import com.galrilor.stubs.iphone.IphoneStandIn
import com.galrilor.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The relay stand-in, the app's TongsService started as the app starts it, and an iPhone stand-in. */
class SignalRig {
    val app: Application = ApplicationProvider.getApplicationContext()
    val relay = RelayStandIn.start()
    /** This phone's device id. */
    val me: String get() = PairingStore.identity(app).deviceId
    private var controller: ServiceController<TongsService>? = null
    private val iphones = mutableListOf<IphoneStandIn>()

    init {
        // The battery service's sticky broadcast, which DeviceStatus reads.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    /** TongsService.start, then Android creating and starting the service it asked for. */
    fun startService(): TongsService {
        TongsService.start(app)
        val intent = shadowOf(app).nextStartedService
        val c = Robolectric.buildService(TongsService::class.java, intent).create().startCommand(0, 1)
        controller = c
        waitUntil("ready") { c.get().isConnected() }
        // What the start set off (ready, then the account reply, then the grant list it asks for)
        // is answered before a test acts: each round trip comes back after what was sent before it.
        runBlocking { repeat(3) { Account.call(JSONObject().put("type", "account-get")) } }
        return c.get()
    }

    /** An app installed on the phone, with a launcher activity. */
    fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun iphone(name: String = "Test iPhone", platform: String = "ios") =
        IphoneStandIn("ws://127.0.0.1:${relay.port}/v1/ws", name, platform).also { it.connect(); iphones.add(it) }

    fun close() {
        controller?.destroy()
        iphones.forEach { it.close() }
        relay.stop()
    }

    companion object {
        /** Waits for [condition], running the main looper meanwhile. */
        fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        /** Waits until the live thread [name] has a task due later than now (its timer is set), so moving the clock runs it. */
        fun waitArmed(name: String) = waitUntil("$name armed") {
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().any { t ->
                t.name == name && t.looper?.let { shadowOf(it).nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() } == true
            }
        }
    }
}
