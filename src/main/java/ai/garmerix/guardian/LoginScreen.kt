package ai.garmerix.guardian

import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.auth.LoginStep
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.ui.theme.GarmerixColors
import ai.garmerix.guardian.verifiedcall.UsernameStore
import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The sign-in gate: an email step, then the code the server mailed ([LoginStep]). */
@Composable
internal fun LoginScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var step by rememberSaveable { mutableStateOf(LoginStep.EMAIL) }
    var email by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun sendCode() {
        val address = email.trim()
        error = when {
            address.isEmpty() -> "Enter your email address."
            !Patterns.EMAIL_ADDRESS.matcher(address).matches() -> "That doesn't look like an email address."
            else -> null
        }
        if (error != null) return
        busy = true
        scope.launch {
            when (val result = AuthApi.requestOtp(address)) {
                AuthApi.OtpResult.Success -> {
                    otp = ""
                    step = LoginStep.OTP
                }
                is AuthApi.OtpResult.Failure -> error = result.message
            }
            busy = false
        }
    }

    fun verify() {
        if (otp.isBlank()) {
            error = "Enter the code from your email."
            return
        }
        busy = true
        error = null
        scope.launch {
            val result = AuthApi.verifyOtp(email.trim(), otp.trim())
            busy = false
            if (result.success) completeSignIn(context, email.trim(), result) else error = result.error ?: "That code didn't work."
        }
    }

    Column(
        Modifier.fillMaxSize().background(GarmerixColors.bgDark).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Text("Sign in to Garmerix", color = GarmerixColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (step == LoginStep.EMAIL) {
            Text("We'll email you a one-time code.", color = GarmerixColors.textSecondary, fontSize = 13.sp)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { sendCode() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Sending…" else "Send code")
            }
        } else {
            Text("Enter the code sent to ${email.trim()}.", color = GarmerixColors.textSecondary, fontSize = 13.sp)
            OutlinedTextField(
                value = otp,
                onValueChange = { otp = it },
                label = { Text("Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { verify() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Checking…" else "Verify")
            }
            TextButton(onClick = { step = LoginStep.EMAIL; error = null }) { Text("Use a different email") }
        }
        error?.let { Text(it, color = GarmerixColors.danger, fontSize = 13.sp) }
    }
}

/** Stores the signed-in account and, when the server knows its caller ID, registers Verified Call. */
internal fun completeSignIn(context: Context, email: String, result: AuthApi.VerifyResult) {
    SecurePrefs.setAuthenticated(context, result.email ?: email, result.userId, result.appToken, result.sessionCookie)
    val username = result.callUsername ?: return
    if (!UsernameStore.set(context, username)) return
    val intent = Intent(context, VerifiedCallService::class.java).setAction(VerifiedCallService.ACTION_REGISTER)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
}
