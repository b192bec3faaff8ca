// Stand-in for Google's ID tokens: what accounts.google.com signs for a Google sign-in, and the
// check a server makes of one. A token is JWT-shaped (header.payload.signature, base64url), its
// payload JSON holding iss, aud, sub, email, name and the nonce the app asked for; it is signed with
// HMAC-SHA256 under a key of this stand-in (Google signs with RS256 keys it publishes). The relay
// stand-in reads tokens with parse().
package standin.google

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleIdTokens {
    const val ISSUER = "https://accounts.google.com"
    private val key = SecretKeySpec("tongs google id token stand-in".toByteArray(), "HmacSHA256")

    fun mint(audience: String, account: GoogleAccount, nonce: String?, nowMs: Long = System.currentTimeMillis()): String {
        val now = nowMs / 1000
        val payload = JSONObject()
            .put("iss", ISSUER).put("aud", audience).put("azp", audience)
            .put("sub", account.sub).put("email", account.email).put("email_verified", true)
            .put("name", account.name).put("iat", now).put("exp", now + 3600)
        if (nonce != null) payload.put("nonce", nonce)
        val head = encode(JSONObject().put("alg", "HS256").put("typ", "JWT").toString())
        val body = encode(payload.toString())
        return "$head.$body.${sign("$head.$body")}"
    }

    // The payload of a well-formed token signed here, issued by Google and not expired; else null.
    // The caller checks aud and nonce against what it expects.
    fun parse(token: String, nowMs: Long = System.currentTimeMillis()): JSONObject? = try {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) null
        else JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).takeIf {
            it.optString("iss") == ISSUER && it.optLong("exp") * 1000 > nowMs
        }
    } catch (_: Exception) {
        null
    }

    private fun encode(text: String) = encode(text.toByteArray())

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) =
        encode(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))
}
