/*
 * Builds the ordered list of setup steps the app walks through, adjusting texts, settings screens
 * and checks to the phone's maker, which is read once from Build.MANUFACTURER. The maker picks the
 * autostart screens and the Developer options guide, both held in fields set when the object is
 * first used. steps() then puts together SetupStep entries in a fixed order, each with a list of
 * intents ordered from most specific to most general and a verify lambda that reads the current
 * system state. Where a setting can't be read on the device, verify gives null instead of true or
 * false. Private helpers read Settings.Global, Settings.System, network capabilities and system
 * properties, and turn thrown errors into null.
 */
package com.galrilor.app.setup

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.galrilor.app.Status
import com.galrilor.app.account.Account
import com.galrilor.app.daemon.TongsdClient
import com.galrilor.app.notify.TongsNotificationListener
import com.galrilor.app.pairing.PairingStore
import java.util.Locale

/** Setup steps and their checks, adjusted to the phone's maker. */
object SetupChecks {

    /**
     * Lowercasing with Locale.ROOT keeps the match from depending on the device language. "oppo",
     * "realme" and "oneplus" all map to OPPO, and any maker not listed falls to OTHER.
     */
    private val brand: Brand = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
        "xiaomi" -> Brand.XIAOMI
        "samsung" -> Brand.SAMSUNG
        "oppo", "realme", "oneplus" -> Brand.OPPO
        "vivo" -> Brand.VIVO
        "huawei" -> Brand.HUAWEI
        "honor" -> Brand.HONOR
        "nothing" -> Brand.NOTHING
        else -> Brand.OTHER
    }

    // Known autostart screens for this maker as package/activity pairs; null
    // where none is known.
    private val autostartPages: List<Pair<String, String>>? = when (brand) {
        // Only Xiaomi, OPPO, Vivo, Huawei and Honor get a list. For Samsung, Nothing and OTHER the
        // value is null, which leaves out the autostart step and makes the battery step PLAIN in
        // steps().
        Brand.XIAOMI -> listOf(
            "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        // The OPPO group lists four screens across several package names. Their order here is the
        // order they appear in the autostart step's intents.
        Brand.OPPO -> listOf(
            "com.coloros.safecenter" to
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.coloros.safecenter" to
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oplus.safecenter" to
                "com.oplus.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe" to
                "com.oppo.safe.permission.startup.StartupAppListActivity"
        )
        Brand.VIVO -> listOf(
            "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
        )
        Brand.HUAWEI -> listOf(
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
        )
        Brand.HONOR -> listOf(
            "com.hihonor.systemmanager" to
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
        )
        else -> null
    }

    /**
     * Public; steps() also uses it to choose the Xiaomi battery text, the Xiaomi intent and the
     * extra Xiaomi-only steps.
     */
    val isXiaomi: Boolean = brand == Brand.XIAOMI

    // How to unlock Developer options on this maker: the instruction, the
    // labels shown on that screen, and the one to tap.
    private val developerGuide: Triple<String, List<String>, String> = when (brand) {
        // first becomes the start of the developer step's body, second its illustration, and third
        // both its highlight and the term the user is told to search for.
        Brand.XIAOMI -> Triple(
            "Open My device › All specs and tap OS version 7 times.",
            listOf("Android version", "OS version", "Baseband version"),
            "OS version"
        )
        Brand.OPPO -> Triple(
            "In About device, open Version and tap Build number 7 times.",
            listOf("Android version", "Build number", "Baseband version"),
            "Build number"
        )
        Brand.VIVO -> Triple(
            "In About phone, tap Software version 7 times.",
            listOf("Software version", "Hardware version", "Android version"),
            "Software version"
        )
        Brand.SAMSUNG -> Triple(
            "In About phone, scroll down to Software information and tap Build " +
                "number 7 times.",
            listOf("One UI version", "Android version", "Build number"),
            "Build number"
        )
        // Huawei, Honor and any unknown maker share the generic Build number guide.
        Brand.HUAWEI, Brand.HONOR, Brand.OTHER -> Triple(
            "Open About phone and tap Build number 7 times. It's near the bottom.",
            listOf("Android version", "Build number", "Baseband version"),
            "Build number"
        )
        Brand.NOTHING -> Triple(
            "In About phone, open Software info and tap Build number 7 times.",
            listOf("Android version", "Nothing OS version", "Build number"),
            "Build number"
        )
    }

    /**
     * True when this package is exempt from battery optimization, which is what the battery step
     * counts as done.
     */
    fun batteryUnrestricted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Maps a step id to its part number. Any id not listed goes to part 2, including wifi,
     * developer, wireless, pair-code, helper and both Xiaomi ids. For example, partOf("helper") is
     * 2 and partOf("sign-in") is 3.
     */
    fun partOf(id: String) = when (id) {
        "battery", "autostart" -> 1
        "pair-iphone", "notifications", "sign-in" -> 3
        else -> 2
    }

    /**
     * Any part other than 1 or 2 takes the last branch. With forIphone false the title is "Sign
     * in" whatever assistants is, and with forIphone true and assistants false it is
     * "Notifications and your iPhone".
     */
    fun partTitle(part: Int, forIphone: Boolean, assistants: Boolean) = when (part) {
        1 -> "Keep Tongs running"
        2 -> "Let Tongs control this phone"
        else -> when {
            forIphone && assistants -> "Your iPhone and AI Control"
            forIphone -> "Notifications and your iPhone"
            else -> "Sign in"
        }
    }

    /**
     * Checks listener access for this app's own TongsNotificationListener component, not for
     * notifications in general.
     */
    fun notificationAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)
            .isNotificationListenerAccessGranted(
                ComponentName(context, TongsNotificationListener::class.java)
            )

    /**
     * globalInt gives 0 for a missing key and null when the read throws, so only a stored value of
     * exactly 1 counts as on.
     */
    fun wirelessDebugging(context: Context): Boolean =
        globalInt(context, "adb_wifi_enabled") == 1

    /**
     * The same intent pair that the wireless step uses, with the wireless debugging switch
     * highlighted first.
     */
    fun wirelessDebuggingIntents(): List<Intent> =
        developerOptions("toggle_adb_wireless")

    /** Developer options with [highlightKey] highlighted, then plain as a fallback. */
    private fun developerOptions(highlightKey: String): List<Intent> = listOf(
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", highlightKey),
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
    )

    /**
     * Builds a new list on every call, so each step's kind reflects the state at that moment. The
     * order is battery, autostart, wifi, developer, the Xiaomi steps, wireless, pair-code, helper,
     * then the iPhone steps and sign-in.
     */
    fun steps(context: Context, forIphone: Boolean,
              assistants: Boolean = false): List<SetupStep> {
        // The App info page for this package. It goes last in the battery and autostart intent
        // lists, so each has at least one general screen.
        val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
        val steps = mutableListOf<SetupStep>()

        // MANUAL on brands that have autostart screens, because on those brands verify can give
        // null instead of false.
        steps += SetupStep(
            id = "battery",
            kind = if (autostartPages != null) StepKind.MANUAL else StepKind.PLAIN,
            title = "Set battery to Unrestricted",
            body = if (isXiaomi)
                "Xiaomi pauses apps a few seconds after you leave them. In App " +
                    "info, open Battery saver and choose No restrictions."
            else
                "Android may stop Tongs in the background to save battery. In " +
                    "App info, open Battery and choose Unrestricted. We'll notice " +
                    "when it's done and move on.",
            action = "Open battery settings",
            intents = buildList {
                // On Xiaomi the powerkeeper page comes first, with the package name and the label
                // "Tongs" passed as extras.
                if (isXiaomi) add(
                    Intent().setClassName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                    ).putExtra("package_name", context.packageName)
                        .putExtra("package_label", "Tongs")
                )
                // The power usage detail page isn't offered on Samsung.
                if (brand != Brand.SAMSUNG)
                    add(
                        Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL")
                            .setData(Uri.fromParts("package", context.packageName, null))
                    )
                // Added last and without a condition, so on Samsung this list holds only App info.
                add(appInfo)
            },
            verify = {
                when {
                    // Order matters: an exempt app passes on every brand. If it isn't exempt, a
                    // Huawei phone gets null, while a Samsung phone, which has no autostart list,
                    // gets false.
                    batteryUnrestricted(it) -> true
                    autostartPages != null -> null
                    else -> false
                }
            },
            illustration = if (isXiaomi)
                listOf("Battery saver", "No restrictions")
            else
                listOf("Optimized", "Unrestricted", "Restricted"),
            highlight = if (isXiaomi) "No restrictions" else "Unrestricted",
            doneLabel = "Battery set to Unrestricted"
        )

        // Added only when the brand has known autostart screens, which also ties this step to the
        // battery step being MANUAL.
        autostartPages?.let { pages ->
            steps += SetupStep(
                id = "autostart",
                kind = StepKind.MANUAL,
                title = "Allow autostart",
                body = "Your phone blocks apps from starting in the background " +
                    "unless you allow it. Find Tongs in the list and turn on " +
                    "Autostart, then come back and tap Done.",
                action = "Open autostart settings",
                // Each known autostart screen in turn, then App info.
                intents = pages.map {
                    // An explicit component built from each package and activity pair. The
                    // activity may not exist on a given build, which is why several candidates and
                    // App info follow it.
                    Intent().setClassName(it.first, it.second)
                } + appInfo,
                // Can't be read back; the user confirms with Done.
                verify = { null },
                illustration = listOf("Tongs", "Autostart"),
                highlight = "Autostart",
                doneLabel = "Allow autostart"
            )
        }

        // Verified by wifiConnected, which checks only the active network's transport.
        steps += SetupStep(
            id = "wifi",
            kind = StepKind.PLAIN,
            title = "Connect to Wi-Fi",
            body = "Android only lets you turn on Wireless debugging while " +
                "you're on Wi-Fi. You only need it for setup.",
            action = "Open Wi-Fi settings",
            intents = listOf(Intent(Settings.ACTION_WIFI_SETTINGS)),
            verify = ::wifiConnected,
            doneLabel = "Wi-Fi"
        )

        // The search term is the local name from SystemSettingNames when SystemSetting.named finds
        // an entry for the label. When that lookup gives null, the English label from the guide
        // stays.
        steps += SetupStep(
            id = "developer",
            kind = StepKind.PLAIN,
            title = "Turn on Developer options",
            body = developerGuide.first +
                " If it asks for your PIN, enter it. Can't find it? Search " +
                "Settings for \"" +
                (SystemSetting.named(developerGuide.third)
                    ?.let { SystemSettingNames.localName(context, it) }
                    ?: developerGuide.third) +
                "\". We'll notice when it's done and move on.",
            action = "Open Settings",
            intents = listOf(
                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            ),
            verify = { globalInt(it, "development_settings_enabled") == 1 },
            illustration = developerGuide.second,
            highlight = developerGuide.third,
            doneLabel = "Developer options"
        )

        // Xiaomi-only switches. A step is manual when its setting can't be read
        // on this build.
        if (isXiaomi) {
            // Read once while the list is built and used to choose PLAIN or MANUAL. Verify reads
            // the property again on each call: "1" gives true, any other value gives false, and a
            // missing property gives false if it was present at build time and null otherwise.
            val present = prop("persist.security.adbinput") != null
            steps += SetupStep(
                id = "xiaomi-adb-input",
                kind = if (present) StepKind.PLAIN else StepKind.MANUAL,
                title = "Turn on USB debugging (Security settings)",
                body = "Xiaomi needs this extra switch, or taps from your " +
                    "iPhone are blocked. It asks for a SIM card and a Xiaomi " +
                    "account.",
                action = "Open Developer options",
                intents = developerOptions("usb_debugging_security"),
                verify = {
                    // This build may not have the switch at all. A build with
                    // nothing to check cannot be made to fail this.
                    prop("persist.security.adbinput")?.let { it == "1" }
                        ?: if (present) false else null
                },
                doneLabel = "USB debugging (Security settings)"
            )

            // systemInt, unlike globalInt, gives null for a missing or non-numeric value, so a
            // build without this setting can be told apart from one where it is off.
            val notificationStyle = systemInt(context, "status_bar_notification_style") != null
            steps += SetupStep(
                id = "xiaomi-notification-style",
                kind = if (notificationStyle) StepKind.PLAIN else StepKind.MANUAL,
                title = "Use Android-style notifications",
                body = "Xiaomi's default notification style hides the box " +
                    "where you type the pairing code. Switch to the Android style.",
                action = "Open notification settings",
                intents = listOf(
                    Intent("miui.intent.action.NOTIFICATION_STATUS_BAR_SETTINGS"),
                    Intent(Settings.ACTION_SETTINGS)
                ),
                verify = {
                    systemInt(it, "status_bar_notification_style")?.let { v -> v == 1 }
                        ?: if (notificationStyle) false else null
                },
                doneLabel = "Notification style"
            )
        }

        // The only step here that passes a SystemSetting value.
        steps += SetupStep(
            id = "wireless",
            kind = StepKind.PLAIN,
            title = "Turn on Wireless debugging",
            body = "It's in Developer options. Android turns it off when the " +
                "phone restarts, so you'll turn it back on after a restart.",
            action = "Open Developer options",
            intents = developerOptions("toggle_adb_wireless"),
            verify = ::wirelessDebugging,
            doneLabel = "Wireless debugging",
            setting = SystemSetting.WIRELESS_DEBUGGING
        )

        // Shares its intents with the wireless step. It counts as done once Status.isPaired
        // reports a pairing.
        steps += SetupStep(
            id = "pair-code",
            kind = StepKind.PAIR_CODE,
            title = "Enter the pairing code",
            body = "In Wireless debugging, tap Pair device with pairing code. " +
                "Stay on that screen and type the 6 digits in the Tongs " +
                "notification that drops down from the top.",
            action = "Open Wireless debugging",
            intents = developerOptions("toggle_adb_wireless"),
            verify = { Status.isPaired(it) },
            doneLabel = "Pairing code"
        )

        // There are no intents to open; the action is a retry. Verify asks TongsdClient.isAlive()
        // without using the context.
        steps += SetupStep(
            id = "helper",
            kind = StepKind.START_HELPER,
            title = "Start the Tongs helper",
            body = "Tongs starts a small helper through Wireless debugging. " +
                "It's what shows the screen and handles taps.",
            action = "Try again",
            intents = emptyList(),
            verify = { TongsdClient.isAlive() },
            doneLabel = "Tongs helper"
        )

        // Only the iPhone flow adds the notification consent step and the QR pairing step, both in
        // part 3.
        if (forIphone) {
            steps += SetupStep(
                id = "notifications",
                kind = StepKind.CONSENT,
                title = "Send this phone's notifications to your iPhone?",
                body = "Next, Android will ask you to allow notification " +
                    "access for Tongs. You can turn it off in Settings at any " +
                    "time.",
                action = "Agree and continue",
                intents = listOf(
                    // The page for Tongs' listener first, then the general list.
                    Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                        .putExtra(
                            "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                            ComponentName(
                                context, TongsNotificationListener::class.java
                            ).flattenToString()
                        ),
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                ),
                verify = { notificationAccess(it) },
                doneLabel = "Notification access"
            )
            // Has an empty action label and no intents. It counts as done once PairingStore holds
            // at least one peer.
            steps += SetupStep(
                id = "pair-iphone",
                kind = StepKind.PAIR_IPHONE,
                title = "Scan this with your iPhone",
                body = "Open Tongs on the iPhone and tap Scan to Pair.",
                action = "",
                intents = emptyList(),
                verify = { PairingStore.peers(it).isNotEmpty() },
                doneLabel = "Scan to pair"
            )
        }

        // Done as soon as Account.info holds a non-null value.
        if (assistants) {
            steps += SetupStep(
                id = "sign-in",
                kind = StepKind.SIGN_IN,
                title = "Sign in to connect an assistant",
                body = "Your assistant uses this sign-in to prove it's acting " +
                    "for you. Every new connection still needs your OK on this " +
                    "phone.",
                action = "Continue with Google",
                intents = emptyList(),
                verify = { Account.info.value != null },
                doneLabel = "Sign in"
            )
        }

        return steps
    }

    /**
     * Only the active network's transport is checked, so a Wi-Fi network without internet still
     * counts as connected.
     */
    private fun wifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // When there are no capabilities for the active network, the result is false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * A missing key and a non-numeric value both read as 0. Only an exception gives null. For
     * example, "abc" fails toIntOrNull and becomes 0.
     */
    private fun globalInt(context: Context, key: String): Int? =
        runCatching {
            Settings.Global.getString(context.contentResolver, key)?.toIntOrNull() ?: 0
        }.getOrNull()

    /**
     * Unlike globalInt, a missing or non-numeric value stays null; a thrown read also gives null.
     */
    private fun systemInt(context: Context, key: String): Int? =
        runCatching {
            Settings.System.getString(context.contentResolver, key)?.toIntOrNull()
        }.getOrNull()

    /**
     * Runs getprop as a separate process, reads its output with stderr merged in, trims it, then
     * waits for the process to exit. Empty output, such as for a property that isn't set, and a
     * failure to start the process both give null.
     */
    private fun prop(name: String): String? = runCatching {
        ProcessBuilder("getprop", name).redirectErrorStream(true).start()
            .let { p ->
                p.inputStream.bufferedReader().use { it.readText().trim() }
                    .also { p.waitFor() }
            }
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Eight makers are told apart; anything else is OTHER.
     */
    private enum class Brand { XIAOMI, SAMSUNG, OPPO, VIVO, HUAWEI, HONOR, NOTHING, OTHER }
}
