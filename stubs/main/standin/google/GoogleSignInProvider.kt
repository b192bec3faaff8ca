// Stand-in for Google sign-in on the phone (Google Play services' Credential Manager provider, which
// androidx.credentials-play-services-auth plugs in): the provider androidx.credentials loads through the
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of GoogleSignInProviderHolder in the app's
// manifest, when the phone has no framework Credential Manager service. It answers a
// GetSignInWithGoogleOption or GetGoogleIdOption with a GoogleIdTokenCredential for the phone's one
// Google account, its token (GoogleIdTokens) carrying the nonce the app asked for.
package standin.google

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

// The Google account signed in on the phone.
class GoogleAccount(val sub: String, val email: String, val name: String) {
    internal companion object {
        var onPhone = GoogleAccount("104729384756102938475", "robin.hale@example.com", "Robin Hale")

        // Web client ids the account has already signed in to (filterByAuthorizedAccounts).
        val authorized = mutableSetOf<String>()

        // Whether the user dismisses the account sheet. Only tests set it.
        var dismisses = false
    }
}

class GoogleSignInProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        if (cancellationSignal?.isCanceled == true) return
        val account = GoogleAccount.onPhone
        // (web client id, nonce, only accounts that signed in to it before)
        val asked = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetSignInWithGoogleOption -> Triple(it.serverClientId, it.nonce, false)
                is GetGoogleIdOption -> Triple(it.serverClientId, it.nonce, it.filterByAuthorizedAccounts)
                else -> null
            }
        }
        val outcome: Result<GetCredentialResponse> = when {
            asked == null -> Result.failure(NoCredentialException("No Google sign-in was asked for."))
            asked.third && asked.first !in GoogleAccount.authorized ->
                Result.failure(NoCredentialException("No authorized Google account."))
            GoogleAccount.dismisses -> Result.failure(GetCredentialCancellationException("The user dismissed the sheet."))
            else -> {
                GoogleAccount.authorized += asked.first
                Result.success(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(account.email)
                    .setDisplayName(account.name)
                    .setIdToken(GoogleIdTokens.mint(asked.first, account, asked.second))
                    .build()))
            }
        }
        executor.execute {
            outcome.fold({ callback.onResult(it) }, { callback.onError(it as GetCredentialException) })
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google sign-in stores no credentials.")) }
    }

    // The stand-in keeps no auto-select state, so there is nothing to clear.
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

// Holds the provider meta-data in the manifest, as the Play services library's holder service does;
// it is never started.
class GoogleSignInProviderHolder : Service() {
    override fun onBind(intent: Intent?) = null
}
