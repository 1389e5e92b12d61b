/*
 * MainActivity hosts the assistant's main UI and starts the floating assistant and screen
 * captures. It picks a page, shows VisionRoot under a startup overlay, and hands its callbacks to
 * startAssistant and capture. startAssistant checks the overlay permission and may ask for
 * notification permission. Both result callbacks end in startServiceNow, which starts
 * FloatingService. The page string is shared state: onCreate sets it, VisionRoot and onNewIntent
 * change it, and onSaveInstanceState stores it.
 */
package com.jallevio.assistant.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.jallevio.assistant.R
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.capture.CaptureEntry
import com.jallevio.assistant.capture.CaptureService
import com.jallevio.assistant.domain.PermissionPolicy
import com.jallevio.assistant.overlay.FloatingService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * MainActivity — the launcher.
 *
 * Asks for the overlay permission ("draw over other apps") and, on Android 13+,
 * once for notification permission, then starts the floating assistant.
 */
class MainActivity : ComponentActivity() {

    private val vm: StudyViewModel by viewModels()
    /**
     * Because page is Compose state, a change from VisionRoot's callback or onNewIntent recomposes
     * the content with the new page.
     */
    private var page by mutableStateOf("home")

    /**
     * On return from the overlay settings screen, granting re-enters startAssistant, which goes on
     * to the notification step; otherwise the user only gets a message.
     */
    private val overlayPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Settings.canDrawOverlays(this)) startAssistant()
        else vm.controller.message("Izin overlay belum diberikan. Impor screenshot tetap tersedia.")
    }

    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The service starts whether or not notifications were granted.
        startServiceNow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the app theme before super.onCreate().
        setTheme(R.style.Theme_Aster)
        super.onCreate(savedInstanceState)
        // The splash screen API exists from Android 12. Removing the splash view at once skips the
        // system exit animation, so the intro comes from AsterStartup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashView ->
                splashView.remove()
            }
        }
        // Order of precedence: the saved bundle, then the launch intent's "page" extra, then
        // "home". This way a recreated activity keeps the page the user was on.
        page = savedInstanceState?.getString("page") ?: intent.getStringExtra("page") ?: "home"
        setContent {
            // entering survives recreation and is true only on a fresh launch, so the intro never
            // replays. contentReady starts true after recreation, which skips the settings read.
            var entering by rememberSaveable { mutableStateOf(savedInstanceState == null) }
            var contentReady by remember { mutableStateOf(savedInstanceState != null) }
            var animateStartup by remember { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                if (!contentReady) {
                    // Let two Compose frames pass before reading the settings.
                    withFrameNanos {}
                    withFrameNanos {}
                    // first() suspends until the settings flow emits once, and that value decides
                    // whether the startup is animated.
                    animateStartup = (application as VisionApp).settings.flow.first().animations
                    contentReady = true
                }
                if (entering) {
                    // With animations on, the intro stays 400 ms after the content is ready, then
                    // fades out over 180 ms. With them off, it disappears at once with a 0 ms
                    // fade.
                    if (animateStartup) delay(400L)
                    entering = false
                }
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // VisionRoot is not composed until the settings are read, so only the startup
                // overlay shows in that gap.
                if (contentReady) {
                    VisionRoot(
                        vm, page, { page = it }, ::startAssistant, ::capture,
                        introAnimated = entering,
                        onCloseApp = {
                            // Closing the app shell also stops the capture and floating services.
                            vm.controller.cancel()
                            stopService(Intent(this@MainActivity, CaptureService::class.java))
                            stopService(Intent(this@MainActivity, FloatingService::class.java))
                        }
                    )
                }
                // Declared after VisionRoot inside the Box, so the startup overlay draws on top of
                // the content until it fades.
                AnimatedVisibility(
                    visible = entering,
                    exit = fadeOut(animationSpec = tween(if (animateStartup) 180 else 0))
                ) { AsterStartup(animateStartup) }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This key is the one onCreate reads back first.
        outState.putString("page", page)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // If the new intent has no "page" extra, the current page stays.
        page = intent.getStringExtra("page") ?: page
    }

    fun startAssistant() {
        if (!PermissionPolicy.mayStartOverlay(Settings.canDrawOverlays(this))) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"))
            overlayPermission.launch(intent)
            return
        }
        // The "notifications_requested" flag limits the system prompt to one request. After that,
        // even a denial leads straight to startServiceNow.
        val prompts = getSharedPreferences("permission_prompts", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
            !prompts.getBoolean("notifications_requested", false)
        ) {
            // The flag is written before the prompt launches, so it is set whatever the user
            // answers.
            prompts.edit { putBoolean("notifications_requested", true) }
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else startServiceNow()
    }

    private fun startServiceNow() {
        // This guard matters because the notification callback reaches here without rechecking the
        // overlay permission.
        if (!Settings.canDrawOverlays(this)) return
        // Read before the service starts: the panel opens only when the assistant was not already
        // active.
        val shouldOpenPanel = !vm.controller.assistantActive.value
        try {
            ContextCompat.startForegroundService(this,
                Intent(this, FloatingService::class.java).setAction("restore"))
            if (shouldOpenPanel) CaptureEntry.launch(this, analyze = false, openPanel = true)
        } catch (_: Exception) {
            vm.controller.message("Layanan asisten tidak dapat dimulai. Buka ulang aplikasi dan coba lagi.")
        }
    }

    /**
     * Starts a capture unless one is already busy, running or awaiting permission,
     * then moves the task to the back.
     */
    fun capture(analyze: Boolean) {
        val state = vm.controller.state.value
        // moveTaskToBack only follows a launched capture, so a rejected request leaves the app in
        // front.
        if (!state.busy && !vm.controller.captureInProgress.value && !vm.controller.capturePermissionPending.value) {
            CaptureEntry.launch(this, analyze)
            moveTaskToBack(true)
        }
    }
}
