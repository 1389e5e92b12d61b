/*
 * Builds the ongoing notifications for the floating assistant service and the screen-capture
 * service, and registers the two low-importance channels they post to. Both builders call channels
 * first, so a caller needs no separate setup step. Each PendingIntent gets its own request code (0
 * to 3), and FLAG_IMMUTABLE keeps the system from altering the wrapped intents.
 */
package com.jallevio.assistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.jallevio.assistant.capture.CaptureService
import com.jallevio.assistant.overlay.FloatingService
import com.jallevio.assistant.ui.MainActivity

object Notifications {
    /**
     * The two ids are kept distinct so that posting one notification does not replace the other.
     */
    const val ASSISTANT_ID = 101
    const val CAPTURE_ID = 102

    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // These channel ids must match the ids passed to the builders, or the notifications name a
        // channel that does not exist.
        manager.createNotificationChannel(NotificationChannel("assistant", "Asisten mengambang", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("capture", "Tangkapan layar aktif", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * detail picks between the longer and the shorter content text. The title and actions stay the
     * same.
     */
    fun assistant(context: Context, detail: Boolean = true): Notification {
        channels(context)
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Both actions target FloatingService and differ only by action string, so the service's
        // start handling decides what happens.
        val shortcut = PendingIntent.getService(context, 1, Intent(context, FloatingService::class.java).setAction("restore"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(context, 2, Intent(context, FloatingService::class.java).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, "assistant")
            .setSmallIcon(R.drawable.ic_aster_notification)
            .setContentTitle("Aster aktif")
            .setContentText(if (detail) "Asisten latihan mengambang • ketuk untuk membuka" else "Asisten mengambang aktif")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "Pulihkan", shortcut)
            .addAction(0, "Hentikan", stop)
            .build()
    }

    fun capture(context: Context): Notification {
        channels(context)
        // This uses request code 3, separate from the assistant's codes, and sends CaptureService
        // its own STOP action.
        val stop = PendingIntent.getService(context, 3, Intent(context, CaptureService::class.java).setAction(CaptureService.STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, "capture")
            .setSmallIcon(R.drawable.ic_aster_notification)
            .setContentTitle("Aster: sesi berbagi layar aktif")
            .setContentText("Siap untuk Bantu Jawab. Cuplikan hanya diambil saat diminta.")
            .setOngoing(true)
            .addAction(0, "Akhiri sesi", stop)
            .build()
    }
}
