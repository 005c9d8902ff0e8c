package tech.zenviren.csmhub.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import tech.zenviren.csmhub.R
import tech.zenviren.csmhub.widget.HubWidget

/**
 * Receives `{"w":"…base64…"}` from the gateway, decrypts with THIS app's keys,
 * and posts a native notification.
 */
class HubPushService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // Token changes are not handled here.
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val raw = message.data[DATA_KEY] ?: return
    val envelope = try {
      // The flags must match the sender's encoding: URL-safe alphabet, no padding, no line breaks.
      Base64.decode(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (e: IllegalArgumentException) {
      return // malformed input never throws upward
    }

    // A device may subscribe to several hubs; the first registration whose
    // keys decrypt the envelope wins.
    val registrations = Registrations(this).all()
    // matched and plain are set together, so plain is non-null once matched is.
    var matched: Registrations.Registration? = null
    var plain: ByteArray? = null
    for (r in registrations) {
      val p = WebPushCrypto.decrypt(envelope, r.keys)
      if (p != null) { matched = r; plain = p; break }
    }
    // No registration could decrypt it, so the push is dropped silently.
    val r = matched ?: return
    val data = try {
      JSONObject(String(plain!!, Charsets.UTF_8))
    } catch (e: Exception) {
      return
    }

    // `t == 1` marks a test push.
    if (data.optInt("t") == 1) {
      // Test pushes skip the on-screen check and the hub fetch.
      show(this, r, "csm-${r.hostId}-test",
        "Push is working",
        "CSM Hub can reach this phone with the app closed.",
        NEEDS_YOU, null)
      return
    }

    // The dashboard already shows this hub; no notification for it.
    if (onScreen == r.hostId) return

    // Fires before the hub fetch, so it runs even if that fetch fails.
    onArrive?.invoke(r.hostId)
    // Ask the hub what needs attention; null falls back to the generic line.
    val needs = needs(r.base, data)
    val title = needs?.optString("title") ?: ""
    val id = needs?.optString("sessionId") ?: ""
    // A missing status, or a failed fetch, counts as needs-you.
    val channel = if (needs?.optString("status") == "done") FINISHED else NEEDS_YOU

    // Action buttons only for a pending question tied to a session.
    val offer = needs?.optJSONObject("answer")
      ?.let { Offer.of(it) }
      ?.takeIf { id.isNotEmpty() && channel == NEEDS_YOU }
    // One tag per host and session, so a newer push for the same session replaces the older
    // notification.
    val tag = "csm-${r.hostId}-$id"

    // No title to show (e.g. the fetch failed) -> a generic notification that
    // opens the host.
    if (title.isEmpty()) {
      // This tag is distinct from the session tags and from "$group-summary", so it never replaces
      // either.
      show(this, r, "csm-${r.hostId}", "Something needs you in CSM",
        "Open ${r.name} to see which session.", NEEDS_YOU, null)
      return
    }

    show(this, r, tag, title,
      offer?.text ?: (needs?.optString("body") ?: ""),
      channel, id.ifEmpty { null }, offer)
    HubWidget.pushed(
      this, r.hostId, r.name, id, title, needs?.optString("status") ?: "")
  }

  /** Asks the hub what needs attention; null on any failure. */
  private fun needs(base: String, data: JSONObject): JSONObject? = try {
    val body = JSONObject()
      .put("op", "needs")
      .put("read", data.optString("r"))
      .put("seq", data.optLong("s"))
    // The epoch is only sent when the push carried one.
    val epoch = data.optString("e")
    // An empty epoch means the push had none; the key is then left out.
    if (epoch.isNotEmpty()) body.put("epoch", epoch)
    val c = URL("$base/api/push").openConnection() as HttpURLConnection
    try {
      c.requestMethod = "POST"
      // Each timeout is 5 s; a redirect gives a non-200 code and so null.
      c.connectTimeout = 5_000; c.readTimeout = 5_000; c.instanceFollowRedirects = false
      c.doOutput = true
      c.setRequestProperty("Content-Type", "application/json")
      c.outputStream.use { it.write(body.toString().toByteArray()) }
      if (c.responseCode != 200) null
      else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    } finally { c.disconnect() }
  } catch (e: Exception) { null }

  /** What the action buttons need to answer. A record with the ticket or the
   *  text missing is treated as no offer. */
  data class Offer(val ticket: String, val allow: Boolean, val text: String) {
    companion object {
      fun of(o: JSONObject): Offer? {
        // optString yields "" for a missing key, so absence and empty are treated alike.
        val t = o.optString("ticket"); val txt = o.optString("text")
        if (t.isEmpty() || txt.isEmpty()) return null
        return Offer(t, o.optBoolean("allow", false), txt)
      }
    }
  }

  companion object {
    const val DATA_KEY = "w"
    const val NEEDS_YOU = "needs-you"
    // Completion uses its own, lower-importance channel.
    const val FINISHED = "finished"

    /** The hub the dashboard has on screen; pushes for it are not shown. */
    @Volatile var onScreen: String? = null

    /** Called with the host id when a push arrives for a host that is not
     *  on screen. */
    @Volatile var onArrive: ((String) -> Unit)? = null

    private const val ALLOW = "Allow"

    fun channels(ctx: Context) {
      // Channels exist only from API 26; recreating an existing channel keeps the user's settings,
      // so calling this on every post is harmless.
      if (Build.VERSION.SDK_INT < 26) return
      val m = ctx.getSystemService(NotificationManager::class.java)
      m.createNotificationChannel(NotificationChannel(
        NEEDS_YOU, "Needs you", NotificationManager.IMPORTANCE_HIGH)
        .apply { description = "A session is waiting for your answer." })
      m.createNotificationChannel(NotificationChannel(
        FINISHED, "Finished", NotificationManager.IMPORTANCE_DEFAULT)
        .apply { description = "A session finished its turn." })
    }

    /** Opens the app at the given csm:// link. */
    internal fun open(ctx: Context, to: String): PendingIntent {
      val i = Intent(Intent.ACTION_VIEW, Uri.parse(to))
        .setPackage(ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Request code per link keeps the session and host intents apart; the same link reuses and
      // refreshes one intent.
      return PendingIntent.getActivity(ctx, to.hashCode(), i,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun answerIntent(ctx: Context, reg: Registrations.Registration, tag: String,
                             title: String, session: String?, ticket: String,
                             behavior: String): PendingIntent {
      val i = Intent(ctx, AnswerReceiver::class.java)
        .setAction(AnswerReceiver.ACTION)
        .putExtra(AnswerReceiver.EXTRA_HOST, reg.hostId).putExtra(AnswerReceiver.EXTRA_TICKET, ticket)
        .putExtra(AnswerReceiver.EXTRA_BEHAVIOR, behavior).putExtra(AnswerReceiver.EXTRA_TAG, tag)
        .putExtra(AnswerReceiver.EXTRA_TITLE, title).putExtra(AnswerReceiver.EXTRA_SESSION, session)
      // The request code mixes tag and behavior so Deny and Allow of one notification get separate
      // PendingIntents; FLAG_UPDATE_CURRENT would otherwise let one overwrite the other's extras.
      return PendingIntent.getBroadcast(ctx, "$tag/$behavior".hashCode(), i,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Posts the notification and its per-host group summary, if
     *  notifications are enabled. */
    fun show(
      ctx: Context, reg: Registrations.Registration, tag: String,
      title: String, body: String, channel: String,
      session: String?, offer: Offer? = null, quiet: Boolean = false,
    ) {
      val m = NotificationManagerCompat.from(ctx)
      if (!m.areNotificationsEnabled()) return
      channels(ctx)
      val group = "csm-${reg.hostId}"
      // Encoding keeps a session id with "/" or spaces in one path segment.
      val link = if (session == null) "csm://${reg.hostId}"
                 else "csm://${reg.hostId}/session/${Uri.encode(session)}"

      val b = NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.csm_hub_notification)
        .setContentTitle(title).setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setSubText(reg.name).setGroup(group).setAutoCancel(true)
        .setOnlyAlertOnce(quiet)
        .setContentIntent(open(ctx, link))
        .setPriority(if (channel == NEEDS_YOU) NotificationCompat.PRIORITY_HIGH
                     else NotificationCompat.PRIORITY_DEFAULT)

      offer?.let {
        // Deny always; Allow only when the offer permits it and the platform
        // can require an unlock for it.
        b.addAction(NotificationCompat.Action.Builder(0, "Deny",
          answerIntent(ctx, reg, tag, title, session, it.ticket, "deny")).build())
        // Without API 31 the unlock requirement cannot be set, so Allow is not offered at all.
        if (it.allow && Build.VERSION.SDK_INT >= 31) {
          b.addAction(NotificationCompat.Action.Builder(0, ALLOW,
            answerIntent(ctx, reg, tag, title, session, it.ticket, "allow")).build())
        }
      }

      val n = b.build()
      // The compat builder cannot express this: only Allow requires the
      // device to be unlocked.
      if (Build.VERSION.SDK_INT >= 31) {
        // Allow is picked out by its title, so the action label and ALLOW must stay equal; Deny is
        // left as is and works on a locked device.
        n.actions = n.actions?.map { a: Notification.Action ->
          if (a.title != ALLOW) a
          else Notification.Action.Builder(a).setAuthenticationRequired(true).build()
        }?.toTypedArray()
      }

      // Group summary for the host; alerts come from the children only.
      val sum = NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.csm_hub_notification)
        .setSubText(reg.name).setGroup(group).setGroupSummary(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        .setAutoCancel(true).setContentIntent(open(ctx, "csm://${reg.hostId}"))
        .build()

      // A revoked notification permission can still throw here; ignore it.
      try { m.notify(tag, 0, n); m.notify("$group-summary", 0, sum) }
      catch (e: SecurityException) {}
    }
  }
}
