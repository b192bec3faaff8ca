/*
 * Runs a short-lived foreground service that takes a six-digit wireless debugging pairing code,
 * typed either into its own notification or in the app, then pairs with and connects to the
 * device's local ADB. begin makes the service foreground, checks that its notification can be
 * seen, arms a session timer and starts a thread that alerts again whenever a new pairing port is
 * discovered. pair runs discovery, pairing and connection on a single worker thread and posts each
 * outcome back to the main thread, where the active flag drops results that arrive after finish.
 * The app follows progress through the companion's shared state flow.
 */
package com.galrilor.app.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.galrilor.app.MainActivity
import com.galrilor.app.Status
import com.galrilor.app.adb.PairingService.Companion.AppState
import com.galrilor.app.usage.Usage
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PairingService : Service() {
    /**
     * Worker threads post every change to session state and the notification through this handler,
     * so those changes run in order with onStartCommand and finish.
     */
    private val main = Handler(Looper.getMainLooper())
    private val notifications by lazy { getSystemService(NotificationManager::class.java) }
    /**
     * One thread, so at most one pairing attempt runs at a time; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Random per-instance token put into every notification PendingIntent; onStartCommand turns
     * away notification actions whose token differs, so a notification left by an earlier instance
     * cannot drive this one.
     */
    private val session = UUID.randomUUID().toString()
    private var task: Future<*>? = null
    /**
     * True from a successful begin until finish or onDestroy; worker posts check it before
     * touching state.
     */
    @Volatile private var active = false
    /**
     * Set while a code is being paired; new codes are ignored and the port watcher pauses until it
     * is cleared on the main thread.
     */
    @Volatile private var busy = false
    /**
     * Once set, this instance never starts a session again and every later command is turned away.
     */
    @Volatile private var ending = false
    /**
     * Only picks the failure message when pairing fails before the code is accepted.
     */
    private var fromApp = false

    override fun onCreate() {
        super.onCreate()
        notifications.deleteNotificationChannel(OLD_CHANNEL_ID)
        // High importance lets the prompt appear over Settings while the code is on screen; sound
        // and vibration are off.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Wireless debugging pairing",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Lets you type the pairing code while Settings shows it."
            setSound(null, null)
            enableVibration(false)
        }
        notifications.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // An app submit has already set Working, so it must get a Failed state here, or the app
        // would wait forever.
        if (ending) {
            if (action == ACTION_PAIR_APP) appState.value = AppState.Failed(NOT_RUNNING)
            return START_NOT_STICKY
        }
        // Starts the session if needed, then pairs only if begin succeeded and no attempt is
        // running.
        if (action == ACTION_PAIR_APP) {
            val code = intent?.getStringExtra(EXTRA_CODE).orEmpty()
            if (!active) begin()
            if (active && !busy && code.matches(Regex("[0-9]{6}"))) {
                fromApp = true
                pair(code)
            }
            return START_NOT_STICKY
        }
        // Apart from START, actions must come from this instance's live notification. A null
        // intent or action also lands here and stops an inactive service.
        if (action != ACTION_START && (!active || intent?.getStringExtra(EXTRA_SESSION) != session)) {
            if (!active) stopSelf()
            return START_NOT_STICKY
        }
        when (action) {
            ACTION_START -> if (!active) begin()
            ACTION_PAIR -> if (!busy) {
                // Trimmed before checking, so " 123456 " passes while "12345" or "12a456" shows
                // the prompt again with the input field.
                val code = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(INPUT_CODE)?.toString()?.trim().orEmpty()
                if (!code.matches(Regex("[0-9]{6}"))) {
                    update("Enter the 6-digit pairing code shown in Settings", allowInput = true)
                } else {
                    fromApp = false
                    pair(code)
                }
            }
            // A cancel removes the notification entirely instead of leaving a final one.
            ACTION_STOP -> finish("Pairing cancelled", keepNotification = false)
        }
        return START_NOT_STICKY
    }

    private fun begin() {
        // On API 34+ a short service is time-limited, and the system calls onTimeout when the
        // limit runs out. Called first, because a service started with startForegroundService
        // must go foreground even when it stops at once.
        val type = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0
        startForeground(NOTIFICATION_ID, notification(INPUT_PROMPT, allowInput = true), type)
        // If notifications are off or the channel is blocked, the code field can't be reached, so
        // the session is refused and the app is told why.
        val channel = notifications.getNotificationChannel(CHANNEL_ID)
        if (!notifications.areNotificationsEnabled() || channel?.importance == NotificationManager.IMPORTANCE_NONE) {
            Status.setLast(this, "Allow Tongs notifications first, then start pairing.")
            ending = true
            appState.value = AppState.Failed("Allow Tongs notifications first, then try again.")
            stopSelf()
            return
        }
        active = true
        Status.setLast(this, INPUT_PROMPT)
        // Own 120 s limit for the session; finish removes it.
        main.postDelayed(timeout, SESSION_TIMEOUT_MS)
        watchPairingScreen()
    }

    private fun watchPairingScreen() {
        // Polls while the session lives: waits 1 s while busy, otherwise discovers the pairing
        // port for up to 5 s. A failed discovery loops at once since it already waited; a found
        // port waits 2 s before polling again.
        Thread {
            var lastPort = -1
            while (active && !ending) {
                if (busy) {
                    Thread.sleep(1000)
                    continue
                }
                val port = runCatching {
                    LocalAdb.discoverPort(applicationContext, "adb-tls-pairing", 5_000L)
                }.getOrNull()
                // Alert again whenever a new pairing port appears.
                if (port != null && port != lastPort) {
                    lastPort = port
                    // Rechecked on the main thread, since a code may have been submitted or the
                    // session ended during discovery.
                    main.post {
                        if (active && !busy) notify(INPUT_PROMPT, allowInput = true, alert = true)
                    }
                }
                if (port == null) continue
                Thread.sleep(2000)
            }
        }.apply {
            // Daemon, so this thread does not keep the process alive.
            isDaemon = true
            name = "pairing-screen-watch"
            start()
        }
    }

    private fun pair(code: String) {
        // Set before the task is queued, so a second code arriving meanwhile is ignored.
        busy = true
        appState.value = AppState.Working
        update("Looking for the pairing port. Keep the pairing code screen open.")
        task = executor.submit {
            var paired = false
            try {
                val port = LocalAdb.discoverPort(applicationContext, "adb-tls-pairing", DISCOVERY_TIMEOUT_MS)
                if (port == null) {
                    Usage.record("pairing_code_result", mapOf("result" to "no_port"))
                    throw IllegalStateException("Couldn't find the pairing port. Open the pairing code screen and try again.")
                }
                // Checks between steps let task.cancel(true) from finish or onDestroy stop the
                // work before the next network call.
                if (Thread.currentThread().isInterrupted) return@submit
                paired = LocalAdb.pair(applicationContext, port, code)
                Usage.record("pairing_code_result", mapOf("result" to if (paired) "ok" else "wrong"))
                // A wrong code and a missing port both end as IllegalStateException with paired
                // still false.
                check(paired) { "Pairing failed. Check the code and try again." }
                main.post {
                    if (active) {
                        Status.setPaired(this, true)
                        update("Paired. Connecting to Wireless debugging…")
                    }
                }
                if (Thread.currentThread().isInterrupted) return@submit
                // Caps each ADB call at 10 s before the connect attempt.
                AdbManager.get(applicationContext).setTimeout(10_000L, TimeUnit.MILLISECONDS)
                check(LocalAdb.connect(applicationContext, 10_000L)) { "Couldn't connect to Wireless debugging" }
                main.post {
                    if (active) {
                        appState.value = AppState.Idle
                        finish("Paired and connected")
                    }
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and posts nothing, because an interrupt only comes
                // from finish or onDestroy, which already set the outcome.
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                // Captured into vals so the posted block sees the values at failure time.
                val pairedBeforeFailure = paired
                val connectFailure = error is IllegalStateException && !pairedBeforeFailure
                main.post {
                    if (active) {
                        // Cleared only here, while the session is still active, so the user can
                        // enter another code.
                        busy = false
                        // A failure after pairing succeeded ends the session, since pairing again
                        // is not needed.
                        if (pairedBeforeFailure) {
                            appState.value = AppState.Failed("Paired, but not connected yet. Try again.")
                            finish("Paired, but not connected yet. Go back to Tongs and try again.")
                            return@post
                        }
                        // Example: a wrong code typed in the notification gives paired false and
                        // an IllegalStateException, so the message asks to keep the pairing screen
                        // open; from the app it gives PAIRING_SCREEN_CLOSED.
                        val failure = if (!connectFailure) {
                            AppState.Failed("Pairing failed. Check Wi-Fi, Wireless debugging and the code, then try again.")
                        } else if (fromApp) {
                            AppState.Failed(PAIRING_SCREEN_CLOSED)
                        } else {
                            AppState.Failed("Couldn't finish pairing. Make sure the pairing code screen is open and try again.")
                        }
                        appState.value = failure
                        // Shows the code field again, so a retry stays in the same session and
                        // timer.
                        update(failure.message, allowInput = true)
                    }
                }
            }
        }
    }

    private val timeout = Runnable { finish("Pairing timed out. Go back to Tongs and start again.") }

    /**
     * Records the message as the last status as well; notify alone changes only the notification.
     */
    private fun update(message: String, allowInput: Boolean = false) {
        Status.setLast(this, message)
        notify(message, allowInput)
    }

    private fun notify(message: String, allowInput: Boolean, alert: Boolean = false) {
        notifications.notify(NOTIFICATION_ID, notification(message, allowInput, alert = alert))
    }

    /**
     * The active check makes this run once; the first of timeout, cancel, success or failure wins.
     */
    private fun finish(message: String, keepNotification: Boolean = true) {
        if (!active) return
        active = false
        ending = true
        main.removeCallbacks(timeout)
        // Interrupts the worker, whose later posts are then dropped by their active check.
        task?.cancel(true)
        // A code still being paired posts no result once the session is inactive.
        if (appState.value == AppState.Working) appState.value = AppState.Failed(message)
        Status.setLast(this, message)
        // Removes the ongoing notification first, then may post a final one that is dismissible
        // and has no actions.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (keepNotification) notifications.notify(NOTIFICATION_ID, notification(message, finished = true))
        stopSelf()
    }

    private fun notification(
        message: String,
        allowInput: Boolean = false,
        finished: Boolean = false,
        alert: Boolean = false,
    ): Notification {
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Tongs · Wireless debugging pairing")
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(!alert)
            .setOngoing(!finished)
            .setAutoCancel(finished)
        // The system writes the typed code into this PendingIntent, so it has to be mutable.
        if (allowInput) {
            val input = RemoteInput.Builder(INPUT_CODE)
                .setLabel("6-digit pairing code")
                .setAllowFreeFormInput(true)
                .build()
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Enter code",
                    serviceIntent(ACTION_PAIR, mutable = true),
                )
                    .addRemoteInput(input)
                    .setAllowGeneratedReplies(false)
                    .build(),
            )
        }
        if (!finished) {
            builder.addAction(Notification.Action.Builder(null, "Cancel", serviceIntent(ACTION_STOP)).build())
        }
        return builder.build()
    }

    private fun serviceIntent(action: String, mutable: Boolean = false): PendingIntent {
        // FLAG_MUTABLE exists only from API 31; below that, leaving out FLAG_IMMUTABLE keeps it
        // mutable.
        val mutability = if (mutable && Build.VERSION.SDK_INT >= 31) {
            PendingIntent.FLAG_MUTABLE
        } else if (mutable) {
            0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }
        // The identifier keeps intents of different sessions apart in PendingIntent matching,
        // while FLAG_UPDATE_CURRENT refreshes the same action within one session.
        val intent = Intent(this, PairingService::class.java)
            .setAction(action)
            .setIdentifier(session)
            .putExtra(EXTRA_SESSION, session)
        return PendingIntent.getService(this, 0, intent, mutability or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The system's short-service limit ends the session like the own timer does.
     */
    override fun onTimeout(startId: Int) {
        finish("Pairing timed out. Go back to Tongs and start again.")
    }

    /**
     * Also covers a stop from outside, such as stopService, without finish: an active session has
     * its notification removed and a Working state failed.
     */
    override fun onDestroy() {
        if (active) {
            Status.setLast(this, "Pairing cancelled")
            if (appState.value == AppState.Working) appState.value = AppState.Failed("Pairing cancelled")
            notifications.cancel(NOTIFICATION_ID)
        }
        active = false
        // Drops pending posts so none run after the service is destroyed.
        main.removeCallbacksAndMessages(null)
        task?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val PAIRING_SCREEN_CLOSED =
            "Pairing was cancelled because the pairing code screen closed. Tap Pair device with pairing code again, " +
                "then type the new code in the Tongs notification, or here with Settings open side by side."

        private const val NOT_RUNNING = "Pairing just ended. Try again."
        private const val CHANNEL_ID = "adb_pairing_alert"
        private const val OLD_CHANNEL_ID = "adb_pairing"
        private const val NOTIFICATION_ID = 1001
        private const val DISCOVERY_TIMEOUT_MS = 10_000L
        private const val SESSION_TIMEOUT_MS = 120_000L
        private const val ACTION_START = "com.galrilor.app.adb.START_PAIRING"
        private const val ACTION_PAIR = "com.galrilor.app.adb.SUBMIT_PAIRING_CODE"
        private const val ACTION_STOP = "com.galrilor.app.adb.STOP_PAIRING"
        private const val ACTION_PAIR_APP = "com.galrilor.app.adb.PAIR_FROM_APP"
        private const val EXTRA_SESSION = "pairing_session"
        private const val EXTRA_CODE = "code"
        private const val INPUT_CODE = "pairing_code"
        private const val INPUT_PROMPT =
            "In Wireless debugging, tap Pair device with pairing code. Stay on that screen and enter the code here."
        /**
         * Shared by every instance in the process, so the app keeps seeing the last result after
         * the service stops.
         */
        private val appState = MutableStateFlow<AppState>(AppState.Idle)
        val state: StateFlow<AppState> = appState

        sealed interface AppState {
            data object Idle : AppState
            data object Working : AppState
            data class Failed(val message: String) : AppState
        }

        fun start(context: Context) {
            // Uses startForegroundService, which begin answers at once with startForeground.
            context.startForegroundService(Intent(context, PairingService::class.java).setAction(ACTION_START))
        }

        /**
         * Validates before starting the service and sets Working at once, so the app shows
         * progress even before the service handles the intent.
         */
        fun submit(context: Context, code: String) {
            if (!code.matches(Regex("[0-9]{6}"))) {
                appState.value = AppState.Failed("Enter the 6-digit code shown in Settings.")
                return
            }
            appState.value = AppState.Working
            context.startForegroundService(
                Intent(context, PairingService::class.java)
                    .setAction(ACTION_PAIR_APP)
                    .putExtra(EXTRA_CODE, code),
            )
        }

        fun clearState() {
            appState.value = AppState.Idle
        }

        /**
         * Goes through onDestroy, which fails a pending Working state.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PairingService::class.java))
        }
    }
}
