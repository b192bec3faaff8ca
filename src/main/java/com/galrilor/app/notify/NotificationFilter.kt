/*
 * Decides for each posted notification whether to forward it. forwardable applies the fixed drop
 * rules. decide then bounds the fields, hashes them into a content key and an event key, and
 * checks both against two timestamp maps under the instance lock. recent suppresses exact reposts
 * for up to a day and at most 2000 entries, while bursts suppresses the same content within two
 * seconds. Both maps are pruned on every decide call before the lookup.
 */
package com.galrilor.app.notify

import android.app.Notification
import java.security.MessageDigest

/**
 * 决定一条通知是否转发，以及转发什么。
 *
 * 丢弃的内容：
 * - 持续 / 分组 summary 通知，以及系统通知 category（sys、service、progress）；
 * - 系统 package、自身 package 与 `com.galrilor.app` 开头的 package；
 * - 标题或应用名是服务标题的通知，以及没有标题也没有正文的通知；
 * - 同一事件（package、key、标题、正文、postTime）的重复 post；
 * - 同一内容（package、key、标题、正文）2 秒内的再次 post。
 */
class NotificationFilter(
    private val ownPackage: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // recent：事件键 -> 看到的时刻，按插入序保存，供裁剪最老项；bursts：内容键 -> 最后一次看到的时刻。
    private val recent = LinkedHashMap<String, Long>()
    private val bursts = HashMap<String, Long>()

    /** 要转发的 [Outgoing]，不转发时返回 null。线程安全。 */
    fun decide(n: Incoming): Outgoing? {
        // Fields are cut to length before trimming, so the hashes and the output see the same
        // bounded strings. The expanded text wins over the short text whenever it is non-empty.
        val pkg = n.packageName.trim()
        val title = n.title.take(TITLE_MAX).trim()
        val appName = n.appName.take(APP_MAX).trim().ifEmpty { pkg }
        val text = n.bigText.take(TEXT_MAX).trim().ifEmpty { n.text.take(TEXT_MAX).trim() }

        if (!forwardable(n)) return null

        val contentKey = digest(pkg, n.key, title, text)
        // Folding postTime into the content hash tells a repost of the same event apart from a new
        // post with identical content.
        val eventKey = digest(contentKey, n.postTime.toString())
        val now = clock()

        synchronized(this) {
            prune(now)
            if (eventKey in recent) return null
            // A missing entry defaults to 0, which never falls inside the window. With the last
            // forward at 10_000, a post at 11_500 is dropped because 10_000 > 9_500, while one at
            // 12_000 goes through. Only forwarded notifications reach the writes below, so dropped
            // repeats do not extend the window.
            if ((bursts[contentKey] ?: 0L) > now - BURST_MS) return null
            recent[eventKey] = now
            bursts[contentKey] = now
        }
        // The body falls back to the title, so a title-only notification still carries text.
        return Outgoing(n.key, pkg, appName, title, text.ifEmpty { title }, n.postTime)
    }

    fun forwardable(n: Incoming): Boolean {
        val pkg = n.packageName.trim()
        val title = n.title.take(TITLE_MAX).trim()
        val appName = n.appName.take(APP_MAX).trim().ifEmpty { pkg }
        val text = n.bigText.trim().ifEmpty { n.text.trim() }
        return !n.ongoing && !n.groupSummary &&
            n.category !in SYSTEM_CATEGORIES &&
            pkg !in SYSTEM_PACKAGES &&
            pkg != ownPackage && !pkg.startsWith("com.galrilor.app") && // 自身回环
            title.lowercase() !in SERVICE_TITLES && appName.lowercase() !in SERVICE_TITLES &&
            pkg.isNotEmpty() && (title.isNotEmpty() || text.isNotEmpty())
    }

    private fun prune(now: Long) {
        // TTL + 硬上限：丢弃过老的，然后丢弃最老的（插入序第一个）直到不超过 2000。
        recent.entries.removeIf { it.value < now - RECENT_MS }
        while (recent.size > MAX_RECENT) {
            recent.remove(recent.keys.first())
        }
        bursts.entries.removeIf { it.value < now - 10_000L }
    }

    // 各段之间以 0 字节分隔，结果为小写十六进制的 SHA-256。
    private fun digest(vararg parts: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            md.update(part.toByteArray(Charsets.UTF_8))
            md.update(0.toByte())
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val MAX_RECENT = 2000
        private const val RECENT_MS = 86_400_000L
        private const val BURST_MS = 2_000L

        private const val TITLE_MAX = 200
        private const val APP_MAX = 80
        private const val TEXT_MAX = 8000

        val SYSTEM_PACKAGES = setOf(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.packageinstaller",
            "com.miui.packageinstaller",
            "com.miui.securitycenter",
            "com.miui.securityadd",
            "com.miui.powerkeeper",
            "com.android.updater",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.xiaomi.finddevice",
            "com.miui.bugreport",
            "com.miui.daemon",
            "com.notifrelay.app",
            "com.android.shell",
            "com.xiaomi.mirror",
            "com.milink.service",
        )

        val SYSTEM_CATEGORIES = setOf(
            Notification.CATEGORY_SYSTEM,
            Notification.CATEGORY_SERVICE,
            Notification.CATEGORY_PROGRESS,
        )
        val SERVICE_TITLES = setOf(
            "universal clipboard service",
        )
    }
}
