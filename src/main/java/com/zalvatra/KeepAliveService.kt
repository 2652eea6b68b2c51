/*
 * Each start command recreates the low-importance channel, posts an ongoing notification and calls
 * startForeground. It returns START_STICKY, so the system may restart the service after killing
 * it.
 */
package com.zalvatra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keep-alive foreground service that ZalvaTraModule starts and stops. Once started it goes to the
 * foreground with a notification on its own channel and runs until stopped. It binds nothing.
 */
class KeepAliveService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val channel =
      NotificationChannel(CHANNEL_ID, "Keep alive", NotificationManager.IMPORTANCE_LOW)
    // Creating a channel that already exists changes nothing, so doing this on every start is
    // harmless. The !! throws if no NotificationManager is returned.
    getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("Payment terminal connection active")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .build()
    // startForeground rejects a notification id of 0, so NOTIFICATION_ID must stay nonzero.
    startForeground(NOTIFICATION_ID, notification)
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL_ID = "zalvatra_keep_alive"
    private const val NOTIFICATION_ID = 1
  }
}
