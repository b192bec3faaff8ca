/*
 * Runs daemon jobs against Device under Robolectric after pairing in setup: the diagnostics shell
 * and helper start, the screen-on hold that sends repeated wake key events, and the rules that
 * limit which settings the daemon reads or writes.
 */
package com.galrilor.app.daemon

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galrilor.app.ScreenOn
import com.galrilor.app.adb.AtSettings
import com.galrilor.app.signal.SignalRig.Companion.waitArmed
import com.galrilor.app.ui.connectWirelessDebugging
import com.galrilor.app.ui.startHelper
import com.galrilor.daemon.SystemSettings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.device.Device

@RunWith(RobolectricTestRunner::class)
class DaemonJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun paired() {
        AtSettings.pair(app)
    }

    @Test fun diagnosticsTestShellAndStartHelper() {
        AtSettings.restartWirelessDebugging(app)
        var shell = ""
        var started = ""
        runBlocking {
            // Both helpers report through a callback, and runBlocking waits for each to return, so
            // shell and started hold the last message.
            connectWirelessDebugging(app) { shell = it }
            startHelper(app) { started = it }
        }
        assertTrue(shell, shell.startsWith("uid=2000(shell) gid=2000(shell)"))
        assertTrue(started, started.startsWith("tongsd v23 started as uid=2000(shell)"))
        assertTrue(TongsdClient.isAlive())
    }

    @Test fun screenOnHoldsCallUserActivityWhileHeld() {
        DaemonLauncher.start(app)
        fun beats() = Device.input.count { it == "keyevent KEYCODE_WAKEUP" }
        val before = beats()
        // Holding sends one wake event at once; after tongs-screen-on is armed, 10 s of looper
        // time must produce exactly one more.
        ScreenOn.hold(app, ScreenOn.Holder.REMOTE)
        com.galrilor.app.adb.waitUntil { beats() == before + 1 }
        waitArmed("tongs-screen-on")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        com.galrilor.app.adb.waitUntil { beats() == before + 2 }
        // After release, 30 s of looper time and a short real sleep must add no event, so the
        // repeats stop.
        ScreenOn.release(ScreenOn.Holder.REMOTE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(300)
        assertEquals(before + 2, beats())
    }

    @Test fun settingsOnlyWhitelistedKeysWithValidValues() {
        DaemonLauncher.start(app)
        val daemon = TongsdClient.daemon!!
        // Cleared first, so the final map holds only what this test wrote.
        Device.settings.clear()
        assertTrue(daemon.putSetting("global/window_animation_scale", "0.5"))
        assertTrue(daemon.putSetting("system/min_refresh_rate", "120"))
        assertEquals("0.5", Device.settings["global/window_animation_scale"])
        assertEquals("0.5", daemon.getSetting("global/window_animation_scale"))

        Device.settings["global/adb_enabled"] = "1"
        // adb_enabled can't be written and reads back null although the device holds 1; putting 2
        // into screen_brightness_mode is refused too.
        assertFalse(daemon.putSetting("global/adb_enabled", "0"))
        assertFalse(daemon.putSetting("system/screen_brightness_mode", "2"))
        // The two-line request is refused whole: neither key shows up in the map below.
        assertFalse(SystemSettings.put("system/screen_brightness=80\nsecure/android_id=x"))
        assertNull(daemon.getSetting("global/adb_enabled"))
        assertEquals(
            mapOf("global/window_animation_scale" to "0.5", "system/min_refresh_rate" to "120", "global/adb_enabled" to "1"),
            Device.settings.toMap(),
        )
        // get accepts keys split by commas and spaces, leaves out adb_enabled entirely, and
        // reports an allowed but unset key as null.
        assertEquals(
            "system/min_refresh_rate=120\nsystem/screen_brightness=null",
            SystemSettings.get("system/min_refresh_rate, global/adb_enabled system/screen_brightness"),
        )
    }
}
