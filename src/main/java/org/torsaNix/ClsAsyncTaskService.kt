/*
 * Keeps a foreground service with an ongoing low-priority notification running while background
 * work is in progress, and registers itself with the application controller as the task service. A
 * "START" intent raises the notification and counts one use, and a "STOP" intent releases one. The
 * service stops itself only when its usage count is zero and the controller reports no async
 * transactions. It then clears keep-alive and unregisters, so acquire and release calls must
 * balance for shutdown to happen.
 */
package org.torsaNix

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.forms.FrmProcessNotification

class ClsAsyncTaskService : Service() {
  private val appController: ItfApplicationBase = ItfApplicationBase.getInstance()
  /**
   * Number of outstanding uses: raised by each START and by acquire(), lowered by release(), and
   * never taken below zero.
   */
  private var usageCount = 0

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  @SuppressLint("WrongConstant")
  private fun showForegroundNotification() {
    // The count rises on every START even when the notification is already showing, so each START
    // needs a matching STOP or release().
    usageCount++
    if (appController.getTaskService() != null) {
      // already showing
      return
    }
    // This registers before the notification is built, so a second START finds a non-null task
    // service and only bumps the count.
    appController.setTaskService(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The flag lives in the companion object, so the channel is created once per process rather
      // than once per service instance.
      if (!isChannelCreated) {
        val notificationChannel = NotificationChannel(
          "ASYNC_TASK",
          Translator.translate("Background Activity"),
          NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.description = Translator.translate("Background activity execution")
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(notificationChannel)
        isChannelCreated = true
      }
    }
    val text = Translator.translate("Performing background activities...")
    val intent = Intent(this, FrmProcessNotification::class.java)
    // Request code 0 with only the immutable flag means every call resolves to the same PendingIntent
    // for this activity intent.
    val pendingIntent = PendingIntent.getActivity(
      this, 0, intent,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
    )
    val notification: Notification = NotificationCompat.Builder(this, "ASYNC_TASK")
      .setContentTitle(Translator.translate("Background Activity"))
      .setTicker(text)
      .setContentText(text)
      .setSmallIcon(R.drawable.vct_itf_background_process_notification_s2)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(pendingIntent)
      .build()
    // Promotes the service to the foreground under notification id 1000 on the "ASYNC_TASK"
    // channel, which on O and later has to exist by this point.
    startForeground(1000, notification)
  }

  fun stopIfIdle() {
    // Returns unless the controller reports exactly false, so a null result also keeps the service
    // running.
    if (appController.hasAsyncTransactions() != false) {
      return
    }
    if (usageCount > 0) {
      return
    }
    // The notification is removed and the service stopped first, then keep-alive and the
    // task-service reference are cleared so that a later START registers afresh.
    stopForeground(true)
    stopSelf()
    appController.setKeepAlive(false)
    appController.setTaskService(null)
  }

  fun acquire() {
    usageCount++
  }

  fun release() {
    if (usageCount > 0) {
      usageCount--
    }
    stopIfIdle()
  }

  override fun onStartCommand(pObjIntent: Intent, flags: Int, startId: Int): Int {
    // An intent with any other action, or with none, changes nothing. START_NOT_STICKY asks the
    // system not to recreate the service after killing it.
    if (pObjIntent.action.equals("START")) {
      showForegroundNotification()
    } else if (pObjIntent.action.equals("STOP")) {
      release()
    }
    return START_NOT_STICKY
  }

  companion object {
    private var isChannelCreated = false
  }
}
