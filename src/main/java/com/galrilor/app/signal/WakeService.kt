package com.galrilor.app.signal

import android.app.Application
import android.util.Log
import com.galrilor.app.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The wake signal: the relay sends a Firebase message when something waits for a phone that is
 * not connected. A wake brings the relay connection up; a new token goes to the relay.
 */
class WakeService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "wake") return
        Log.i(TAG, "wake")
        // A running service only reconnects; otherwise the service is started.
        TongsService.instance?.wakeNow() ?: TongsService.start(this)
    }

    override fun onNewToken(token: String) {
        // Kept so every later `ready` sends it again; sent at once when connected.
        getSharedPreferences(TongsService.PREFS, MODE_PRIVATE).edit().putString("push_token", token).apply()
        TongsService.instance?.sendPushToken(token)
    }

    companion object {
        private const val TAG = "WakeService"

        /** Sets up Firebase from the build's options; there is no google-services file. */
        fun initFirebase(application: Application) {
            if (FirebaseApp.getApps(application).isNotEmpty()) return
            val options = FirebaseOptions.Builder()
                .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                .setApiKey(BuildConfig.FIREBASE_API_KEY)
                .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                .build()
            FirebaseApp.initializeApp(application, options)
        }
    }
}
