/*
 * Checks the assistant policy: Rules decides per package whether an assistant may act, from the
 * mode, an allowed list and once grants with an expiry, while finance apps pass only by a once
 * grant that ends when the user leaves them. VerificationCode masks codes, and ActivityTasks
 * groups log entries into tasks.
 */
package com.galrilor.app.policy

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Gives the package a fixed label, so label-based detection has something to read.
     */
    private fun install(pkg: String, label: String) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    @Test fun modeAllowedListAndOnceGrants() {
        assertFalse(Rules.allows(context, "com.example.notes"))
        // Some packages, system UI among them, are allowed with no grant at all.
        assertTrue("home, system UI and Tongs itself", Rules.allows(context, "com.android.systemui"))
        Rules.setAllowed(context, "com.example.notes", true)
        assertTrue(Rules.allows(context, "com.example.notes"))
        Rules.setAllowed(context, "com.example.notes", false)
        Rules.grantOnce(context, "com.example.maps")
        assertTrue(Rules.allows(context, "com.example.maps"))
        // A once grant counts only until its expiry.
        context.getSharedPreferences("assistant-rules", Context.MODE_PRIVATE).edit()
            .putString("once", "{\"com.example.maps\":${System.currentTimeMillis() - 1}}").commit()
        assertFalse(Rules.allows(context, "com.example.maps"))
        // FULL_ACCESS allows a package that is no longer on the allowed list.
        Rules.setMode(context, Rules.Mode.FULL_ACCESS)
        assertTrue(Rules.allows(context, "com.example.notes"))
    }

    @Test fun financeAndSensitiveDetection() {
        install("com.acme.money", "Acme Wallet")
        // A package name with no finance words is still caught by its label, here one in Chinese
        // script.
        install("com.acme.cn", "招商银行")
        assertTrue(Rules.isFinance(context, "com.example.mybank"))
        assertTrue(Rules.isFinance(context, "com.infonow.bofa"))
        assertTrue("by label", Rules.isFinance(context, "com.acme.money"))
        assertTrue(Rules.isFinance(context, "com.acme.cn"))
        assertFalse(Rules.isFinance(context, "com.example.notes"))
        assertTrue(Rules.isSensitive(context, "com.google.android.apps.authenticator2"))
        assertTrue(Rules.isSensitive(context, "com.android.mms"))
        assertTrue("finance is sensitive", Rules.isSensitive(context, "com.example.mybank"))
        assertFalse(Rules.isSensitive(context, "com.example.notes"))
    }

    @Test fun financeIsOnceOnlyAndEndsWhenLeft() {
        val bank = "com.example.mybank"
        Rules.setMode(context, Rules.Mode.FULL_ACCESS)
        Rules.setAllowed(context, bank, true)
        assertFalse("never by mode or list", Rules.allows(context, bank))
        Rules.grantOnce(context, bank)
        assertTrue(Rules.allows(context, bank))
        // Foreground changes are taken in order: system UI before the bank and the keyboard after
        // it keep the grant, but another app after the bank ends it.
        Rules.noteForeground("com.android.systemui")
        Rules.noteForeground(bank)
        Rules.noteForeground("com.google.android.inputmethod.latin")
        assertTrue("transient system packages keep it", Rules.allows(context, bank))
        Rules.noteForeground("com.example.notes")
        assertFalse("left after entering", Rules.allows(context, bank))
    }

    @Test fun codesAreMasked() {
        assertEquals("Your code is [code hidden]", VerificationCode.mask("", "Your code is 482913"))
        assertEquals("验证码 [code hidden]，5分钟内有效", VerificationCode.mask("", "验证码 A1B2C3，5分钟内有效"))
        // A number without code context stays; with a keyword on the screen, a bare number is
        // masked whole.
        assertEquals("Order 482913 shipped", VerificationCode.mask("", "Order 482913 shipped"))
        assertEquals("by the screen's context", "[code hidden]", VerificationCode.mask("Enter the code", "482913"))
        assertTrue(VerificationCode.looksLikeCode(" 4829 ", screenHasKeyword = true))
        assertFalse(VerificationCode.looksLikeCode("4829", screenHasKeyword = false))
    }

    @Test fun activityGroupsIntoTasks() {
        fun e(t: Long, who: String, tool: String, app: String) = ActivityLog.Entry(t, who, tool, app, "ok", false, null)
        val min = 60_000L
        // Entries go in newest first; the label lambda uppercases app names and returns null for
        // launcher, which drops that entry.
        val tasks = ActivityTasks.group(listOf(
            e(0, "Claude", "tap", "a"), e(min, "Claude", "connect", ""), e(2 * min, "Claude", "tap", "a"),
            e(5 * min, "Claude", "tap", "a"),              // gap over two minutes: a new task
            e(6 * min, "ChatGPT", "tap", "a"),             // another assistant
            e(7 * min, "ChatGPT", "tap", "launcher"),      // dropped: no label
        ).reversed()) { if (it == "launcher") null else it.uppercase() }
        // Tasks come back newest first; Claude's connect entry with an empty app doesn't count, so
        // its first task has 2 actions from 0 to 2 min.
        assertEquals(listOf("ChatGPT A 1", "Claude A 1", "Claude A 2"),
            tasks.map { "${it.assistant} ${it.app} ${it.actions}" })
        assertEquals(0L to 2 * min, tasks[2].started to tasks[2].ended)
    }
}
