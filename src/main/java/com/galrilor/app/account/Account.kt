package com.galrilor.app.account

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.galrilor.app.R
import com.galrilor.app.billing.PlayBilling
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.signal.TongsService
import com.galrilor.app.usage.Usage
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/// Account state and sign-in, exchanged with the relay through TongsService.
/// Sign-in requests carry a nonce signed with this device's identity key.
object Account {
    data class Identity(val provider: String, val email: String, val privateRelay: Boolean)
    data class Info(
        val id: String, val identities: List<Identity>, val devices: Int,
        val via: String = "",
    ) {
        /**
         * First identity that is not a private relay and has an email, else "".
         */
        val email: String get() =
            identities.firstOrNull { !it.privateRelay && it.email.isNotEmpty() }?.email ?: ""
    }

    class Failure(message: String) : Exception(message)

    private val _info = MutableStateFlow<Info?>(null)
    val info: StateFlow<Info?> = _info
    // Pending per-request replies, keyed by the request id.
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    /// True once an account reply has been applied, so a null info can be trusted
    /// as signed out (null info alone is also the startup state).
    private val _known = MutableStateFlow(false)
    val known: StateFlow<Boolean> = _known

    /// The join value from the last signed-out account reply.
    private val _join = MutableStateFlow("")
    val join: StateFlow<String> = _join

    /// Extra put on the account notification's launch intent.
    const val EXTRA_OPEN_ACCOUNT = "open_account"
    private const val NOTIFICATION_ID = 3020
    private const val CHANNEL = "tongs_account"

    /// Handles account messages; true when handled.
    fun onMessage(message: JSONObject): Boolean {
        // An id that matches a pending call is handed to that caller and consumed here, so a reply
        // to call never reaches the type handling below.
        val id = message.optString("id")
        if (id.isNotEmpty()) {
            val deferred = waiting.remove(id)
            if (deferred != null) { deferred.complete(message); return true }
        }
        when (message.optString("type")) {
            "ready" -> {
                TongsService.instance?.send(JSONObject().put("type", "account-get"))
                TongsService.instance?.send(JSONObject().put("type", "entitlement-get"))
                PlayBilling.sync()
            }
            "account" -> { update(message); return true }
            "entitlement" -> { Plan.update(message.optJSONObject("data")); return true }
        }
        return false
    }

    @Volatile
    private var localChange = false

    private fun update(message: JSONObject) {
        // Read before overwriting, so notifyIfJoined and the first-sign-in check compare against
        // the state this reply replaces.
        val previous = _info.value
        val account = message.optJSONObject("account")
        _info.value = account?.let { json ->
            val ids = json.optJSONArray("identities")
            Info(
                id = json.getString("id"),
                identities = (0 until (ids?.length() ?: 0)).map { ids!!.getJSONObject(it) }.map {
                    Identity(it.optString("provider"), it.optString("email"),
                        it.optBoolean("private_relay"))
                },
                devices = json.optJSONArray("devices")?.length() ?: 0,
                via = json.optString("via"),
            )
        }
        // The join value only has meaning while signed out; any signed-in reply clears it.
        _join.value = if (account == null) message.optString("join") else ""
        _known.value = true
        TongsService.instance?.let { notifyIfJoined(it, previous, _info.value) }
        val service = TongsService.instance ?: return
        if (account == null) {
            // No account on this phone: ask for the grant list again.
            service.send(JSONObject().put("type", "grant-list"))
        } else {
            // Signed in: report this device's name, and fetch grants on first sign-in.
            DeviceName.report(service, true)
            // A reply that keeps the same signed-in state does not fetch grants again.
            if (previous == null) service.send(JSONObject().put("type", "grant-list"))
        }
    }

    suspend fun call(message: JSONObject): JSONObject {
        val service = TongsService.instance ?: throw Failure("Tongs isn't running.")
        val deferred = CompletableDeferred<JSONObject>()
        val id = UUID.randomUUID().toString()
        // Registered before sending, so a reply that arrives before await is still delivered.
        waiting[id] = deferred
        try {
            message.put("id", id)
            if (!service.send(message)) throw Failure("Can't reach Tongs right now. Check your connection and try again.")
            // After 20 s this throws a timeout, and finally drops the entry so a late reply falls
            // through to normal handling.
            return withTimeout(20_000) { deferred.await() }
        } finally {
            waiting.remove(id)
        }
    }

    /// call, but an error reply becomes a typed Failure.
    private suspend fun request(message: JSONObject): JSONObject {
        val response = call(message)
        if (response.optString("type") == "error") {
            val text = when (response.optString("code")) {
                "wrong-password" -> "Wrong email or password."
                "sign-in-failed" -> "Sign-in couldn't be verified. Try again."
                "nonce" -> "The sign-in took too long. Try again."
                "no-account" -> "Your iPhone isn't signed in anymore. Sign in with Google instead."
                "not-configured" -> "This sign-in method isn't available yet."
                else -> "Something went wrong (${response.optString("code")}). Try again."
            }
            throw Failure(text)
        }
        return response
    }

    private suspend fun nonce(): String =
        request(JSONObject().put("type", "account-nonce")).getString("nonce")

    /**
     * Lowercase hex of the SHA-256 digest, always 64 characters. Google gets this hash as its
     * nonce, while sign() covers the raw nonce.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /// Signs the nonce and credential with this device's identity key under the
    /// "account" label.
    private fun sign(context: Context, nonce: String, subject: String): String {
        val identity = PairingStore.identity(context)
        // Payload is the nonce, a newline, then the subject, for example "n1\ntok".
        val payload = "$nonce\n$subject".toByteArray()
        return TongsCrypto.b64u(identity.sign("account", payload))
    }

    private suspend fun <T> recordSignIn(method: String, work: suspend () -> T): T = try {
        val result = work()
        Usage.record(
            "sign_in_result",
            mapOf("method" to method, "result" to "ok"),
        )
        result
    } catch (cancelled: GetCredentialCancellationException) {
        // A dismissed sheet is recorded as cancelled.
        Usage.record(
            "sign_in_result",
            mapOf("method" to method, "result" to "cancelled"),
        )
        throw cancelled
    } catch (failure: Exception) {
        Usage.record(
            "sign_in_result",
            mapOf("method" to method, "result" to "failed"),
        )
        throw failure
    }

    suspend fun signInWithGoogle(activity: Activity, link: Boolean) = recordSignIn("google") {
        val clientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        if (clientId.isEmpty()) throw Failure("Google sign-in isn't available yet.")
        val stamp = nonce()
        val option = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(hash(stamp))
            .build()
        val credential = CredentialManager.create(activity)
            .getCredential(activity, GetCredentialRequest.Builder().addCredentialOption(option).build())
            .credential
        // Only a Google ID token credential is accepted.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw Failure("Google didn't return an account.")
        val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
        update(request(JSONObject()
            .put("type", "account-signin")
            .put("provider", "google")
            .put("token", token)
            .put("link", link)
            .put("sig", sign(activity, stamp, token))))
    }

    suspend fun signInWithPassword(context: Context, email: String, password: String) =
        recordSignIn("email") {
            val stamp = nonce()
            update(request(JSONObject()
                .put("type", "account-signin")
                .put("provider", "password")
                .put("email", email)
                .put("token", password)
                .put("sig", sign(context, stamp, password))))
        }

    suspend fun joinIphone() = recordSignIn("iphone_account") {
        // Marks the change as made on this phone, so notifyIfJoined stays quiet.
        localChange = true
        try {
            update(request(JSONObject().put("type", "account-join")))
        } finally {
            localChange = false
        }
    }

    /// The locally remembered name of the paired iPhone with this device id.
    fun iphoneName(context: Context, device: String): String =
        PairingStore.peers(context).firstOrNull { it.deviceId == device }?.name
            ?.takeIf { it.isNotBlank() } ?: "your iPhone"

    /// Posts a notification when this phone joined an account through an iPhone
    /// (via is set) that it wasn't already on, unless the change was made here.
    private fun notifyIfJoined(context: Context, before: Info?, now: Info?) {
        val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
        val lastAccount = prefs.getString("last_account", null)
        // Stored before the early returns, so the saved id always tracks the latest reply. An
        // empty string means signed out, and null means no reply was ever stored.
        prefs.edit().putString("last_account", now?.id.orEmpty()).apply()
        // Signing out or leaving an account changes the stored position without news.
        if (now == null || now.via.isEmpty()) return
        // A sign-in the user did here is not news to them.
        if (localChange || lastAccount == now.id || before?.id == now.id) return
        val iphone = iphoneName(context, now.via)
        // A non-empty stored id means the phone was on a different account before, so this is a
        // move rather than a first join.
        val leaving = lastAccount != null && lastAccount.isNotEmpty()
        val body = if (leaving)
            "AI Control on this phone is off until you turn it on again. Tap to see the account."
        else
            "You can turn on AI Control for this phone. Tap to see the account."
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it unchanged, so this is repeated on every
        // notice.
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL, "Account", NotificationManager.IMPORTANCE_DEFAULT))
        // Tapping opens the app with EXTRA_OPEN_ACCOUNT set.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ?.putExtra(EXTRA_OPEN_ACCOUNT, true)
        val pending = launch?.let {
            // FLAG_UPDATE_CURRENT refreshes the extras of the PendingIntent kept under this
            // request code. If there is no launch intent, the notice has no tap action.
            PendingIntent.getActivity(context, NOTIFICATION_ID, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        manager.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tongs)
            .setContentTitle(if (leaving) "Moved to the account on $iphone"
                else "Added to the account on $iphone")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build())
    }

    /// Signs in with the paired iPhone's account when [activity] is null, else with Google.
    suspend fun signIn(activity: Activity?) {
        if (activity == null) joinIphone() else signInWithGoogle(activity, false)
    }

    suspend fun signOut() {
        // The reply goes through update, so info follows whatever account state the relay returns.
        update(request(JSONObject().put("type", "account-signout")))
    }

    suspend fun delete() {
        update(request(JSONObject().put("type", "account-delete")))
    }
}
