package com.galrilor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The app's two outbound links: support email and privacy policy. */
object Support {
    const val EMAIL = "support@vendor.example"
    const val PRIVACY = "https://vendor.example/privacy/"

    /** Open the support mail composer. Harmless no-op if no mail app. */
    fun email(context: Context) {
        // startActivity throws when no app can handle the intent; runCatching swallows that, so
        // the tap simply does nothing.
        runCatching {
            // NEW_TASK lets a non-Activity context start the composer.
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$EMAIL"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** Open the privacy policy in the browser. */
    fun privacy(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
