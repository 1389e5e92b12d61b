package com.jallevio.assistant.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.domain.PermissionPolicy
import com.jallevio.assistant.overlay.FloatingService

/**
 * Asks for the screen-capture permission and hands it to CaptureService. openPanel alone only
 * prepares the session and opens the floating menu.
 */
class CaptureEntry : Activity() {
    private val controller get() = (application as VisionApp).controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        controller.capturePermissionPending.value = true
        startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val analyze = intent.getBooleanExtra("analyze", false)
        val openPanel = intent.getBooleanExtra("openPanel", false)
        if (PermissionPolicy.mayCapture(resultCode == RESULT_OK, data != null)) {
            ContextCompat.startForegroundService(this, Intent(this, CaptureService::class.java)
                .putExtra("permission", data).putExtra("resultCode", resultCode)
                .putExtra("prepareOnly", openPanel && !analyze).putExtra("analyze", analyze))
        } else {
            controller.capturePermissionPending.value = false
            controller.message("Izin tangkapan layar ditolak. Impor screenshot tetap tersedia.")
        }
        if (openPanel) openMenu(this)
        finish()
    }

    companion object {
        fun launch(context: Context, analyze: Boolean, openPanel: Boolean = false) {
            if ((context.applicationContext as VisionApp).controller.captureSessionActive.value) {
                if (openPanel) openMenu(context) else CaptureService.requestFrame(context, analyze)
            } else context.startActivity(Intent(context, CaptureEntry::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("analyze", analyze).putExtra("openPanel", openPanel))
        }

        private fun openMenu(context: Context) { context.startService(Intent(context, FloatingService::class.java).setAction("menu")) }
    }
}
