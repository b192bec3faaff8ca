/*
 * Lists Settings screens and entries as enum constants, each with its English label, the Settings
 * app string resource keys that may hold its local name, and whether bundled translations may
 * stand in. SystemSettingNames tries the keys in list order and consults bundled translations only
 * when fallback is true. named maps an English label back to its constant.
 */
package com.galrilor.app.setup

/**
 * A Settings screen or entry, by its English name and the Settings app's string resource keys
 * that may hold its local name.
 */
enum class SystemSetting(
    val english: String,
    val keys: List<String>,
    /**
     * Whether the bundled translations may stand in when the Settings app gives no usable name.
     */
    val fallback: Boolean = true,
) {
    DEVELOPER_OPTIONS("Developer options", listOf("development_settings_title")),
    /**
     * The first key that exists and resolves to non-empty text wins, so sec_about_settings is
     * preferred over about_settings when both are present, and no bundled translation is ever
     * used.
     */
    ABOUT_PHONE(
        "About phone",
        listOf("sec_about_settings", "about_settings"),
        fallback = false,
    ),
    BUILD_NUMBER("Build number", listOf("build_number")),
    SOFTWARE_INFORMATION(
        "Software information",
        listOf("device_info_software_title"),
        fallback = false,
    ),
    MY_DEVICE("My device", listOf("my_device"), fallback = false),
    ALL_SPECS(
        "All specs",
        listOf("device_complete_parameters", "complete_parameters"),
        fallback = false,
    ),
    OS_VERSION(
        "OS version",
        listOf("device_miui_version", "os_version"),
        fallback = false,
    ),
    ANDROID_VERSION(
        "Android version",
        listOf("firmware_version"),
        fallback = false,
    ),
    BASEBAND_VERSION(
        "Baseband version",
        listOf("baseband_version"),
        fallback = false,
    ),
    WIRELESS_DEBUGGING("Wireless debugging", listOf("enable_adb_wireless", "adb_wireless_settings")),
    PAIR_WITH_CODE("Pair device with pairing code", listOf("adb_pair_method_code_title")),
    DISABLE_ADB_AUTHORIZATION_TIMEOUT("Disable adb authorization timeout", listOf("adb_authorization_timeout_title")),
    USB_DEBUGGING("USB debugging", listOf("enable_adb")),
    /**
     * The English label is lower case, so named finds this entry only by that exact spelling.
     */
    NOTIFICATION_ACCESS("notification access", listOf("manage_notification_access_title")),
    BATTERY_OPTIMIZED(
        "Optimized",
        listOf("manager_battery_usage_optimized_title"),
        fallback = false,
    ),
    BATTERY_UNRESTRICTED(
        "Unrestricted",
        listOf("manager_battery_usage_unrestricted_title", "filter_battery_unrestricted_title"),
        fallback = false,
    ),
    BATTERY_RESTRICTED(
        "Restricted",
        listOf("manager_battery_usage_restricted_title"),
        fallback = false,
    ),
    APP_INFO("App info", listOf("application_info_label")),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown or differently cased label gives
         * null.
         */
        fun named(name: String): SystemSetting? =
            entries.firstOrNull { it.english == name }
    }
}
