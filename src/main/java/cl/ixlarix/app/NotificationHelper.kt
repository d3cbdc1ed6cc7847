/*
 * Posts a high-priority notification about clients whose expiry is near, and tapping it opens
 * WebPanelActivity on the CLIENTES target. createChannel registers the channel on Android 8.0+ so
 * the notification can show there. maybeNotifyExpiringClients checks the count and
 * hasNotificationPermission first, then compares the current day-and-slot key and count with the
 * last ones saved in a private SharedPreferences file. It posts only when either of them differs,
 * and it records the new pair only after posting.
 */
package cl.ixlarix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationHelper {
  private const val CHANNEL_ID = "stream_partner_alerts"
  private const val CHANNEL_NAME = "Alertas importantes"
  private const val CHANNEL_DESCRIPTION = "Avisos de vencimientos y actividad del panel"
  /**
   * A fixed id means each new post replaces the earlier expiry notification instead of adding
   * another.
   */
  private const val NOTIFICATION_ID_EXPIRY = 4103
  private const val PREFS = "sp_notifications"
  private const val KEY_LAST_SLOT = "last_expiry_slot"
  private const val KEY_LAST_COUNT = "last_expiry_count"
  private const val PANEL_URL = "https://vendor-app.example/clientesCRM?mobile_app=1"

  fun createChannel(context: Context) {
    // Channels do not exist below API 26. Calling this again with the same id updates the name and
    // description of the existing channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = CHANNEL_DESCRIPTION
    }
    manager.createNotificationChannel(channel)
  }

  fun maybeNotifyExpiringClients(context: Context, count: Int, slotKey: String) {
    // Zero or negative counts return before the preferences are read, so a later positive count in
    // the same slot still posts.
    if (count <= 0) return
    // Returns before anything is recorded, so the notification is retried once permission is
    // granted.
    if (!hasNotificationPermission(context)) return

    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val currentSlot = currentScheduledSlot(slotKey)
    val lastSlot = prefs.getString(KEY_LAST_SLOT, "")
    // The default of -1 can never equal a count that passed the check above, so the first call on
    // a device always posts.
    val lastCount = prefs.getInt(KEY_LAST_COUNT, -1)

    // Skip if this slot was already notified with the same count
    if (lastSlot == currentSlot && lastCount == count) {
      return
    }

    val intent = Intent(context, WebPanelActivity::class.java).apply {
      putExtra("extra_url", PANEL_URL)
      putExtra("extra_access_target", AccessTarget.CLIENTES.key)
      // NEW_TASK allows a launch from a non-activity context. CLEAR_TOP removes any activities
      // above an existing WebPanelActivity.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and Android 12+
    // requires an explicit mutability flag.
    val contentIntent = PendingIntent.getActivity(
      context,
      103,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val text = "Tienes $count clientes que vencen entre 0 y 3 dias."
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("Clientes por vencer")
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .build()

    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_EXPIRY, notification)

    // The slot and count are saved after notify. apply() writes them asynchronously.
    prefs.edit()
      .putString(KEY_LAST_SLOT, currentSlot)
      .putInt(KEY_LAST_COUNT, count)
      .apply()
  }

  /**
   * Joins the local calendar day (yyyyMMdd with US-locale digits) with the caller's slot, so the
   * same slot on the next day counts as new.
   */
  private fun currentScheduledSlot(slot: String, now: Date = Date()): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
    return "$day-$slot"
  }

  fun hasNotificationPermission(context: Context): Boolean {
    // Android releases before 13 have no runtime notification permission, so this returns true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
  }
}
