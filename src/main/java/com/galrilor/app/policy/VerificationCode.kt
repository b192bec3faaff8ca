/*
 * Finds and hides verification codes in screen text: detect() needs a keyword in the context or
 * text plus a digit-bearing token in the text, and mask() only then replaces every token.
 * looksLikeCode() covers a bare digit string when hasKeyword() found a keyword on screen.
 */
package com.galrilor.app.policy

/**
 * 验证码检测。
 * 两类触发：
 *  • OTP 内容：文本及上下文命中验证码关键词 + 令牌 → 遮罩其中的令牌。
 *  • 单独出现的 4-8 位数字串，且屏幕上带有验证码关键词。
 */
object VerificationCode {
    private val KEYWORDS = listOf(
        "code", "otp", "passcode", "verification", "verify",
        "one-time", "2fa", "pin",
        "验证码", "校验码", "动态码", "确认码", "安全码", "认证码",
    )

    // 长度 4-8 的字母数字串，至少含一位数字。
    private val TOKEN = Regex("(?<![0-9A-Za-z])(?=[0-9A-Za-z]*[0-9])[0-9A-Za-z]{4,8}(?![0-9A-Za-z])")

    // 裸码：整段去掉首尾空白后恰好 4-8 位数字。仅在屏幕本身就带验证码关键词时才视为验证码。
    private val DIGITS_ONLY = Regex("^\\s*[0-9]{4,8}\\s*$")

    fun detect(context: String, text: String): Boolean {
        val blob = "$context $text".lowercase()
        return KEYWORDS.any { it in blob } && TOKEN.containsMatchIn(text)
    }

    fun mask(context: String, text: String): String =
        if (detect(context, text)) TOKEN.replace(text, "[code hidden]") else text

    /** 该文本是否是一段裸验证码，同时屏幕上下文带有验证码关键词。 */
    fun looksLikeCode(text: String, screenHasKeyword: Boolean): Boolean =
        screenHasKeyword && DIGITS_ONLY.matches(text)

    fun hasKeyword(text: String): Boolean =
        KEYWORDS.any { it in text.lowercase() }
}
