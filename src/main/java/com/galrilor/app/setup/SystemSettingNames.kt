package com.galrilor.app.setup

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Looks up the Settings app's own names for [SystemSetting]s in the device's language, falling
 * back to bundled translations where allowed.
 */
object SystemSettingNames {

    private const val SETTINGS = "com.android.settings"
    /**
     * Keyed by language tag, so a language change triggers a fresh lookup. getOrPut treats a
     * stored null as absent, so unknown names are searched again on each call.
     */
    private val cache = HashMap<Pair<SystemSetting, String>, String?>()

    /** The phone's own name for the screen in the device's language, or null in English or when unknown. */
    fun localName(context: Context, setting: SystemSetting): String? {
        @Suppress("DEPRECATION")
        val base = Resources.getSystem().configuration.locales[0] ?: return null
        // English copy is the canonical copy, so there is nothing to substitute.
        if (base.language == "en") return null
        // The plain HashMap is guarded here. Lookups run inside the lock, so concurrent callers
        // wait for one another.
        return synchronized(cache) {
            cache.getOrPut(setting to base.toLanguageTag()) {
                find(context, setting, base)
            }
        }
    }

    private fun find(context: Context, setting: SystemSetting, base: Locale): String? {
        val system = settingsResources(context, base)
        val english = settingsResources(context, Locale.US)
        var namedButUnreadable = false
        if (system != null) for (key in setting.keys) {
            val id = system.getIdentifier(key, "string", SETTINGS)
            // getIdentifier returns 0 when Settings has no such key, so the next key is tried.
            if (id == 0) continue
            val found = runCatching { system.getString(id) }.getOrNull()?.trim().orEmpty()
            if (found.isEmpty()) {
                // The resource exists but gives no text; remembered for the fallback below.
                namedButUnreadable = true
                continue
            }
            // A name that matches the English one is treated as untranslated.
            val englishName = english?.let { runCatching { it.getString(id) }.getOrNull()?.trim() }
            // The first key with text ends the search. An untranslated name gives null without
            // trying later keys or the bundled translations.
            return found.takeUnless { it.equals(englishName, ignoreCase = true) }
        }
        // Bundled translations are used when a resource was empty or the phone is close to AOSP.
        if (setting.fallback && (namedButUnreadable || nearAosp())) {
            val translation = setting.keys.firstNotNullOfOrNull { SystemSettingFallback.names[it] }
            return translation?.let { lookup(it, base) }
        }
        return null
    }

    /** Whether the manufacturer ships Settings close to AOSP. */
    private fun nearAosp(): Boolean =
        Build.MANUFACTURER.lowercase() in setOf("google", "motorola")

    /** The Settings app's resources in [base], or null when they cannot be read. */
    private fun settingsResources(context: Context, base: Locale): Resources? {
        return runCatching {
            val other = context.createPackageContext(SETTINGS, 0)
            val configuration = Configuration(other.resources.configuration)
            configuration.setLocales(LocaleList(base))
            @Suppress("DEPRECATION")
            other.createConfigurationContext(configuration).resources
        }.getOrNull()
    }

    /** The entry of [names] nearest to [base], from most to least specific. */
    private fun lookup(names: Map<String, String>, base: Locale): String? {
        // Android still files Indonesian and Hebrew under their old language codes.
        val language = when (base.language) {
            "id" -> "in"
            "he" -> "iw"
            else -> base.language
        }
        val region = base.country.ifEmpty {
            // A Traditional Chinese locale without a region is taken as Taiwan.
            if (language == "zh" && base.script == "Hant") "TW" else ""
        }
        // Example: zh-MO tries "zh-MO", then "zh", then "zh-HK", then any "zh-" entry.
        return names["$language-$region"]
            ?: names[language]
            ?: (if (language == "zh" && (region == "HK" || region == "MO")) names["zh-HK"] else null)
            ?: names.entries.firstOrNull { it.key.startsWith("$language-") }?.value
    }
}
