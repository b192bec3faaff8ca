/*
 * Email and password sign-in screen, plus a link button that leads to it. SignInEmailPage keeps
 * the email, password, busy flag and error message in remembered state. The Go key on the password
 * field and the bottom button both call one local submit function. That function runs
 * Account.signInWithPassword on the screen's coroutine scope, then either calls onSignedIn or
 * stores a message to show under the fields. Field draws each labelled single-line input on a card
 * and masks it when secret is set.
 */
package com.galrilor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrilor.app.account.Account
import com.galrilor.app.ui.theme.TongsColors
import kotlinx.coroutines.launch

// Full-width text link that opens the email sign-in page.
@Composable
fun EmailSignInLink(enabled: Boolean = true, onClick: () -> Unit) {
    // When enabled is false, TextButton ignores taps and draws itself in its disabled style.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text("Sign in with email", color = TongsColors.inkMuted)
    }
}

/**
 * Email + password sign-in.
 *
 * [onSignedIn] is called once sign-in succeeds.
 */
@Composable
fun SignInEmailPage(onBack: () -> Unit, onSignedIn: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a sign-in still running when the page leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // busy is used three ways: it guards submit, it disables the button and it picks the button
    // label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // System back on this sub-screen calls onBack.
    BackHandler(onBack = onBack)

    fun submit() {
        // This check matches the button's enabled rule, so the keyboard Go key cannot submit what
        // the button would refuse. An email of only spaces is rejected, but a password of spaces
        // passes because it uses isEmpty. busy blocks a second launch from a double tap.
        if (busy || email.isBlank() || password.isEmpty()) return
        busy = true
        // Clearing the old message here removes it while the new attempt runs.
        error = null
        scope.launch {
            try {
                Account.signInWithPassword(context, email.trim(), password)
                onSignedIn()
            } catch (e: Exception) {
                // Show the failure message, or a fallback line.
                error = e.message ?: "Wrong email or password."
            }
            // This runs after both success and caught failure, so the form becomes usable again
            // either way.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize()
            .background(TongsColors.page)
            .padding(horizontal = 24.dp)
            .padding(top = 16.dp, bottom = 32.dp)
    ) {
        // The weighted, scrolling column takes the height left over, which keeps the sign-in
        // button fixed at the bottom while the form scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Back chevron.
            IconButton(
                onClick = onBack,
                Modifier.size(48.dp).background(TongsColors.card, CircleShape)
                    .semantics { contentDescription = "Back" }
            ) {
                // The -2dp offset moves the chevron glyph up inside the circle.
                Text("‹", style = display, color = TongsColors.ink, modifier = Modifier.offset(y = (-2).dp))
            }

            Spacer(Modifier.height(24.dp))
            Text("Sign in with email", style = display, color = TongsColors.ink)

            Spacer(Modifier.height(28.dp))
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Field only wires onGo, so the Next action falls back to the keyboard's default
                // handling.
                Field(
                    label = "Email",
                    value = email,
                    onChange = { email = it },
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
                )
                // Go on the keyboard calls the same submit as the button.
                Field(
                    label = "Password",
                    value = password,
                    onChange = { password = it },
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                    secret = true,
                    onGo = ::submit
                )
                // Error surfaces in plain sight (no silent fails).
                error?.let {
                    Text(it, style = TextStyle(fontSize = 14.sp), color = TongsColors.attentionAccent,
                        modifier = Modifier.padding(horizontal = 4.dp))
                }
            }

            Spacer(Modifier.height(16.dp))
        }

        Spacer(Modifier.height(12.dp))

        PrimaryButton(
            text = if (busy) "Signing in…" else "Sign in",
            onClick = ::submit,
            enabled = !busy && email.isNotBlank() && password.isNotEmpty()
        )
    }
}

// Label + borderless field on a card surface.
@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboard: KeyboardOptions,
    secret: Boolean = false,
    onGo: () -> Unit = {}
) {
    Column(
        Modifier.fillMaxWidth()
            .background(TongsColors.card, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(label, style = TextStyle(fontSize = 13.sp), color = TongsColors.inkMuted)
        // BasicTextField draws no decoration of its own; the card background and padding come from
        // the Column around it. The password mask changes only what is shown, and the value held
        // in state stays plain text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(fontSize = 17.sp, color = TongsColors.ink),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = keyboard,
            keyboardActions = KeyboardActions(onGo = { onGo() }),
            cursorBrush = SolidColor(TongsColors.ink),
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp)
        )
    }
}
