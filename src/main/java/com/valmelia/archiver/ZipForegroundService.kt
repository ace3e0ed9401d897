/*
 * Runs an archive job as a foreground service and mirrors its progress in an ongoing notification.
 * A start command creates the channel, goes foreground, and hands itself to the shared controller
 * via start(this). It then schedules a once-per-second refresh that re-posts the notification from
 * the controller's screen state. The notification's cancel button sends the same service a cancel
 * action, which onStartCommand routes to the controller instead of starting again.
 */
package com.valmelia.archiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class ZipForegroundService : Service() {
    private val ui by lazy { ZipController.get(application) }
    private val handler = Handler(Looper.getMainLooper())
    private val manager by lazy { getSystemService(NotificationManager::class.java) }
    // Re-posts the notification every second while an archive stage is active.
    private val refresh = object : Runnable {
        override fun run() {
            // Rescheduling stops once the stage is null, so the loop runs only while work is
            // active. Another start command restarts it.
            if (ui.screen.stage != null) {
                manager.notify(ID, notification())
                handler.postDelayed(this, 1_000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This intent comes from the notification's cancel button. It never calls startForeground,
        // and it stops the service only if no stage remains after cancelling.
        if (intent?.action == CANCEL) {
            ui.cancel()
            if (ui.screen.stage == null) stopSelf()
            return START_NOT_STICKY
        }
        // If any of these three calls throws, the controller is told through serviceFailed and the
        // service stops itself.
        try {
            manager.createNotificationChannel(channel())
            startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            ui.start(this)
            // Removing first keeps repeated start commands from stacking several refresh loops on
            // the handler.
            handler.removeCallbacks(refresh)
            handler.postDelayed(refresh, 1_000)
        } catch (_: RuntimeException) {
            ui.serviceFailed()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground time limit for the data-sync type runs out. The
     * job is cancelled before the service tears down.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        ui.cancel(true)
        finish()
    }

    fun finish() {
        // Dropping the pending refresh first stops a late tick from re-posting the notification
        // after it has been removed.
        handler.removeCallbacks(refresh)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        super.onDestroy()
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).putExtra(SHOW_ZIP, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Request codes 0 and 1 keep the open and cancel intents from sharing one PendingIntent.
        val cancel = PendingIntent.getService(
            this,
            1,
            Intent(this, ZipForegroundService::class.java).setAction(CANCEL),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val progress = ui.progress()
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(uiString(R.string.app_name))
            .setContentText(if (ui.screen.cancelling) uiString(R.string.cancelling) else ui.screen.stage?.render() ?: uiString(R.string.preparing_archive))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, ((progress ?: 0f) * 100).toInt(), progress == null)
        // The cancel button is hidden while a cancel is already in progress or when the controller
        // disallows it.
        if (ui.canCancel && !ui.screen.cancelling)
            builder.addAction(Notification.Action.Builder(null, uiString(R.string.cancel), cancel).build())
        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        const val SHOW_ZIP = "showZip"
        private const val CANCEL = "com.valmelia.archiver.cancelZip"
        private const val CHANNEL = "zip-work"
        private const val ID = 42

        private fun channel() =
            NotificationChannel(CHANNEL, uiString(R.string.archive_tasks), NotificationManager.IMPORTANCE_LOW)

        fun refreshExistingChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The channel is re-registered only if it already exists, which refreshes its name
            // without creating it early.
            if (manager.getNotificationChannel(CHANNEL) != null) manager.createNotificationChannel(channel())
        }
    }
}
