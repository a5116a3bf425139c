/*
 * Keeps an ongoing call notification in the foreground so the call survives when the UI is closed.
 * The companion's start() passes a title, a text and a camera flag as intent extras.
 * onStartCommand creates the channel once, builds a notification whose tap brings MainActivity
 * forward, and promotes the service with the microphone type, adding the camera type when Call
 * reports video, an enabled camera, or a requested camera with permission granted. Removing the
 * task hangs up an active call.
 */
package com.mireto.app.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mireto.app.ui.MainActivity
import java.util.Locale

/** خدمة في المقدمة تبقي المكالمة حيّة عند إغلاق الواجهة. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // العنوان والنص الافتراضيان بحسب لغة الجهاز.
        val lang = Locale.getDefault().language

        // A missing or empty title extra falls back to a default chosen from the device language;
        // the text below works the same way.
        val title = intent?.getStringExtra("title").orEmpty().ifEmpty {
            when (lang) { "" -> "مكالمة جارية"; "" -> "Laufender Anruf"; else -> "Call in progress" }
        }
        val text = intent?.getStringExtra("text").orEmpty().ifEmpty {
            when (lang) { "" -> "اضغط للعودة إلى المكالمة"; "" -> "Tippen, um zum Anruf zurückzukehren"; else -> "Tap to return to the call" }
        }
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when none exists with this id, so the title of the first
        // start becomes its name and these sound and badge settings are not reapplied on later
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH, title, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setSound(null, null); enableVibration(false); setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
        // Single-top plus reorder-to-front brings the running MainActivity forward instead of
        // stacking a new one. Request code 7 with FLAG_UPDATE_CURRENT makes repeated starts
        // replace the extras of the same PendingIntent.
        val open = PendingIntent.getActivity(
            this, 7,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("mzCall", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification is ongoing, so it cannot be swiped away. The chronometer shows elapsed
        // time, and only-alert-once keeps later reposts quiet.
        val n = NotificationCompat.Builder(this, CH)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setOngoing(true).setContentIntent(open).setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setUsesChronometer(true).setOnlyAlertOnce(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // الكاميرا تُضاف لنوع الخدمة عند الفيديو، أو عند طلبها مع توفّر إذن الكاميرا.
                val cam = Call.video || Call.cam.value ||
                    (intent?.getBooleanExtra("", false) == true &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                // For example, a video call gets CAMERA or MICROPHONE, while an audio call without
                // a camera request gets MICROPHONE only.
                val fg = if (cam) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                startForeground(ID, n, fg)
            } else startForeground(ID, n)
        } catch (_: Exception) {
            // رفض النظام لنوع الخدمة ⇒ نعيد المحاولة بلا نوع ثم نوقف الخدمة.
            try { startForeground(ID, n) } catch (_: Throwable) {}
            // This runs after any failure of the typed start, even if the untyped retry succeeded,
            // so the service ends rather than staying in a half-started state.
            stopSelf()
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }
    /**
     * stopSelf follows the if statement after a semicolon, so the service stops whether or not a
     * call was active.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // إزالة التطبيق من قائمة المهام ⇒ أنهِ المكالمة الجارية.
        if (Call.active) Call.hangUp(); stopSelf()
    }

    companion object {
        /**
         * Channel settings are fixed by this id; a new id yields a fresh channel with the settings
         * below.
         */
        const val CH = "mz_call_live2"
        const val ID = 4712
        /**
         * All failures are swallowed, so the caller gets no signal when the service could not
         * start. onStartCommand must reach startForeground soon after startForegroundService.
         */
        fun start(c: Context, title: String, text: String = "", cam: Boolean = false) {
            try {
                ContextCompat.startForegroundService(
                    c, Intent(c, CallService::class.java)
                        .putExtra("title", title).putExtra("text", text).putExtra("", cam)
                )
            } catch (_: Throwable) {}
        }
        fun stop(c: Context) { try { c.stopService(Intent(c, CallService::class.java)) } catch (_: Throwable) {} }
    }
}
