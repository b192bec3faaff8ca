/*
 * Shows a dialog asking whether an assistant may open an app, using the package, label, assistant,
 * id and device read from the launching intent. The user's choice goes to AskPrompt.answer before
 * the activity closes. Packages that Rules.isFinance flags get only the Once and Deny buttons.
 */
package com.galrilor.app.policy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import com.galrilor.app.ui.theme.TongsTheme

class AskActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "pkg" extra there is nothing to ask about, so the activity closes before any
        // UI is set.
        val pkg = intent.getStringExtra("pkg") ?: run { finish(); return }
        // The label falls back to the package name when no "app" extra is sent.
        val app = intent.getStringExtra("app") ?: pkg
        val assistant = intent.getStringExtra("assistant").orEmpty()
        // The id defaults to 0 when the extra is missing and is passed unchanged with each
        // decision.
        val id = intent.getIntExtra("id", 0)
        // device may be null and goes to AskPrompt.title as it is.
        val device = intent.getStringExtra("device")
        // Finance apps are never offered the "Always" choice.
        val finance = Rules.isFinance(this, pkg)

        setContent {
            TongsTheme {
                // Back or a tap outside the dialog only calls finish, so no decision reaches
                // AskPrompt.
                AlertDialog(
                    onDismissRequest = { finish() },
                    title = { Text(AskPrompt.title(assistant, app, device)) },
                    text = {
                        Text(
                            if (finance)
                                "$app always asks before an assistant opens it. Once allows it until the assistant leaves $app."
                            else
                                "$app isn't on your allowed list. Once allows it for 10 minutes. Always adds it to your allowed apps."
                        )
                    },
                    confirmButton = {
                        // Row puts Once + Always side by side on one line instead of stacked.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(onClick = { answer(pkg, assistant, "once", id) }) {
                                Text("Once")
                            }
                            // Finance packages can't be added to the allowed list,
                            // so the button is not shown for them.
                            if (!finance) {
                                TextButton(onClick = { answer(pkg, assistant, "always", id) }) {
                                    Text("Always")
                                }
                            }
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { answer(pkg, assistant, "deny", id) }) {
                            Text("Deny")
                        }
                    },
                )
            }
        }
    }

    /**
     * Every button lands here with "once", "always" or "deny". The answer is recorded before
     * finish so it is sent even as the activity closes.
     */
    private fun answer(pkg: String, assistant: String, decision: String, id: Int) {
        AskPrompt.answer(this, pkg, assistant, decision, id)
        finish()
    }
}
