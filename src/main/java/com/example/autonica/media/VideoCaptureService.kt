/*
 * Foreground service that hosts screen projection. prepareProjection starts it with the user's
 * projection consent. onStartCommand moves it to the foreground with a low-importance
 * notification, then passes the consent to VideoManager, which creates the projection from the
 * service. stop ends the service. The channel is created in onCreate, which runs before the first
 * onStartCommand, so the notification always has a channel to post to.
 */
package com.example.autonica.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.example.autonica.R

class VideoCaptureService : Service() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        // startForeground runs first on every start, even one without PREPARE, because
        // startForegroundService requires it promptly. It also puts the service in the foreground
        // before the projection is created. On Android 10 and later the type names media
        // projection, and microphone is declared too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Only PREPARE carries the projection result.
        if (intent?.action == ACTION_PREPARE) {
            // A missing result code reads as RESULT_CANCELED.
            val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, android.app.Activity.RESULT_CANCELED)
            // Android 13 added the typed getParcelableExtra; older versions need the deprecated
            // untyped form.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(EXTRA_DATA)
            }
            // Without the consent Intent no projection is created, but the service stays in the
            // foreground.
            if (data != null) {
                VideoManager.createProjectionFromService(this, resultCode, data)
            }
        }
        // A killed service is not recreated: the consent it was started with does not outlive the
        // process, and a restart without one may not go to the foreground for media projection.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Autonica")
            .setContentText("Screen capture is ready")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists does not add a second one, so running this on
        // each onCreate leaves a single channel.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Autonica video",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    companion object {
        private const val CHANNEL_ID = "autonica_video_capture"
        private const val NOTIFICATION_ID = 2001
        private const val ACTION_PREPARE = "com.example.autonica.media.PREPARE_PROJECTION"
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"

        fun prepareProjection(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, VideoCaptureService::class.java)
                .setAction(ACTION_PREPARE)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            // startForegroundService allows the start from the background, and it obliges
            // onStartCommand to call startForeground soon, which it does first.
            ContextCompat.startForegroundService(context, intent)
        }

        /** Ends the service once the projection it was started for has stopped. */
        fun stop(context: Context) {
            context.stopService(Intent(context, VideoCaptureService::class.java))
        }
    }
}
