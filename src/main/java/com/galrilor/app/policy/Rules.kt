/*
 * Decides whether the assistant may use a package, with allows() as the single check: empty
 * packages, the home launcher, system UI and this app always pass; finance apps pass only with an
 * unexpired in-memory finance grant; the rest pass under FULL_ACCESS, an unexpired stored one-time
 * grant, or the allowed set. Mode, allowed set and one-time grants share one private preferences
 * file. noteForeground() retires the finance grant once the user leaves the finance app after
 * entering it.
 */
package com.galrilor.app.policy

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 普通应用准入规则。
 *  • ALLOWED_APPS：需 mark 或一次性放行后才可用。
 *  • FULL_ACCESS：除金融应用外，普通应用可直接用。
 * 桌面、系统界面和本应用始终可用。金融应用只能通过一次性放行使用，见 FinanceOnce。
 */
object Rules {
    enum class Mode { ALLOWED_APPS, FULL_ACCESS }

    private const val PREFS = "assistant-rules"
    /**
     * Ten minutes, 600000 ms; every grant deadline is the current time plus this value.
     */
    private const val ONCE_MS = 10 * 60 * 1000L // 一次性放行有效期

    /**
     * Kept only in memory, so it is lost when the process ends; at most one finance grant exists,
     * and a new one replaces the old.
     */
    @Volatile
    private var financeOnce: FinanceOnce? = null

    private val FINANCE_KEYWORDS = listOf(
        "bank", "pay", "wallet", "finance", "invest", "trade", "trading",
        "broker", "stock", "crypto", "coin", "bitcoin", "chase", "paypal",
        "venmo", "zelle", "alipay", "unionpay", "paytm",
        "revolut", "transferwise", "robinhood", "schwab", "fidelity", "etrade",
        "vanguard", "wellsfargo", "capitalone", "squareup.cash", "binance",
    )

    private val FINANCE_PACKAGES = setOf(
        "com.infonow.bofa", "com.wf.wellsfargomobile", "com.citi.citimobile",
        "com.usaa.mobile.android.usaa", "com.konylabs.capitalone",
        "com.americanexpress.android.acctsvcs.us", "com.discoverfinancial.mobile",
        "cmb.pb", "com.icbc", "com.chinamworld.main",
        "com.chinamworld.bocmbci", "com.android.bankabc", "com.tencent.wemoney.app",
    )

    private val FINANCE_LABELS = listOf(
        "bank", "wallet", "pay", "brokerage", "trading", "crypto",
        "银行", "支付", "钱包", "证券", "理财", "基金",
    )

    private val SENSITIVE = listOf(
        "authenticator", "authy", "otp", "1password", "bitwarden",
        "lastpass", "keepass", "messaging", "mms", "sms",
        "com.google.android.apps.messages",
    )

    // 临时前台切换时短暂出现的系统包，到访一次不丢失一次性授权。
    private val TRANSIENT_SYSTEM = setOf(
        "android", "com.android.systemui",
        "com.android.permissioncontroller", "com.google.android.permissioncontroller",
        "com.google.android.gms",
        "com.android.inputmethod.latin", "com.google.android.inputmethod.latin",
    )

    /**
     * A missing value becomes an empty string, and any name that is not a Mode makes valueOf
     * throw; both fall back to ALLOWED_APPS.
     */
    fun mode(context: Context): Mode = runCatching {
        Mode.valueOf(prefs(context).getString("mode", null).orEmpty())
    }.getOrDefault(Mode.ALLOWED_APPS)

    fun setMode(context: Context, mode: Mode) =
        prefs(context).edit().putString("mode", mode.name).apply()

    fun allowed(context: Context): Set<String> =
        prefs(context).getStringSet("allowed", emptySet())!!

    /**
     * Edits a copy of the stored set and writes it back; adding a finance package does nothing,
     * while removing one still works.
     */
    fun setAllowed(context: Context, pkg: String, allowed: Boolean) {
        if (allowed && isFinance(context, pkg)) return // 金融 mark 一律忽略
        val set = allowed(context).toMutableSet()
        if (allowed) set.add(pkg) else set.remove(pkg)
        prefs(context).edit().putStringSet("allowed", set).apply()
    }

    /**
     * Stored grants are read through onceGrants(), which prunes expired entries, so each new grant
     * also rewrites the map without stale deadlines.
     */
    fun grantOnce(context: Context, pkg: String) {
        if (isFinance(context, pkg)) {
            financeOnce = FinanceOnce(pkg, false, System.currentTimeMillis() + ONCE_MS)
            return
        }
        val grants = onceGrants(context).put(pkg, System.currentTimeMillis() + ONCE_MS)
        prefs(context).edit().putString("once", grants.toString()).apply()
    }

    fun isSensitive(context: Context, pkg: String): Boolean {
        if (isFinance(context, pkg)) return true
        val p = pkg.lowercase()
        return SENSITIVE.any { p.contains(it) }
    }

    /**
     * A substring match is enough, so "com.example.paytool" counts as finance through "pay"; an
     * uninstalled package has no label and can only match by name.
     */
    fun isFinance(context: Context, pkg: String): Boolean {
        val p = pkg.lowercase()
        if (p in FINANCE_PACKAGES) return true
        if (FINANCE_KEYWORDS.any { p.contains(it) }) return true
        val label = runCatching {
            val pm: PackageManager = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString().lowercase()
        }.getOrDefault("")
        return label.isNotEmpty() && FINANCE_LABELS.any { label.contains(it) }
    }

    fun noteForeground(pkg: String) {
        val f = financeOnce ?: return
        // Expiry is checked first, so a stale grant is cleared whichever package appears.
        if (System.currentTimeMillis() > f.until) { financeOnce = null; return }
        when {
            pkg == f.pkg -> f.entered = true   // 已真正进入
            pkg in TRANSIENT_SYSTEM -> { /* 临时系统包，不丢授权 */ }
            // Any foreground package other than the target or a transient system package ends the
            // grant, but only after the target was entered; detours before that keep it.
            f.entered -> financeOnce = null    // 已进入后被切走，授权用尽
            else -> { /* 尚未进入目标应用，保留 */ }
        }
    }

    fun allows(context: Context, pkg: String): Boolean {
        if (pkg.isEmpty() || pkg in alwaysAllowed(context)) return true
        // Runs before the mode check, so FULL_ACCESS, the allowed set and stored one-time grants
        // never admit a finance app.
        if (isFinance(context, pkg)) {
            val f = financeOnce
            // An expired grant is only refused here, not cleared; at exactly until it still
            // passes, because this uses <= while noteForeground() uses >.
            return f != null && f.pkg == pkg && System.currentTimeMillis() <= f.until
        }
        if (mode(context) == Mode.FULL_ACCESS) return true
        // Packages with no entry read as 0, which is never in the future.
        if (onceGrants(context).optLong(pkg, 0L) > System.currentTimeMillis()) return true
        return pkg in allowed(context)
    }

    private fun alwaysAllowed(context: Context): Set<String> {
        val pm = context.packageManager
        // If no home activity resolves, only system UI and this app are always allowed.
        val home = pm.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0,
        )?.activityInfo?.packageName
        return setOfNotNull(home, "com.android.systemui", context.packageName)
    }

    /**
     * Unreadable stored JSON yields an empty map. Only deadlines after now are kept, e.g.
     * {"a":1000,"b":5000} at now 2000 gives {"b":5000}.
     */
    private fun onceGrants(context: Context): JSONObject {
        val now = System.currentTimeMillis()
        val saved = runCatching {
            JSONObject(prefs(context).getString("once", "{}").orEmpty())
        }.getOrDefault(JSONObject())
        val active = JSONObject()
        saved.keys().forEach { pkg ->
            if (saved.optLong(pkg) > now) active.put(pkg, saved.optLong(pkg))
        }
        return active
    }

    /**
     * Includes mode and the sorted allowed list only; one-time and finance grants are left out.
     */
    fun toJson(context: Context) = JSONObject()
        .put("mode", mode(context).name)
        .put("allowed", JSONArray(allowed(context).sorted()))

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * entered becomes true the first time noteForeground() sees pkg, after which leaving for a
     * non-transient app ends the grant.
     */
    private class FinanceOnce(val pkg: String, var entered: Boolean, val until: Long)
}
