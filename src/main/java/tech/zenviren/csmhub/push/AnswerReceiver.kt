/*
 * Handles the allow or deny action tapped on a notification. It checks the intent's extras and
 * finds the registration for the host; any missing extra or unknown behavior drops the broadcast
 * without a trace. Allow is refused while the device is locked, and the notification is shown
 * again. Otherwise it posts the answer to the registration's server on a background thread kept
 * alive by goAsync. Then outcome decides whether the notification is cancelled or shown again with
 * an error text.
 */
package tech.zenviren.csmhub.push

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AnswerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    val registrations = Registrations(context)
    val host = intent.getStringExtra(EXTRA_HOST) ?: return
    val registration = registrations.get(host) ?: return
    val ticket = intent.getStringExtra(EXTRA_TICKET) ?: return
    // Only the exact lowercase values pass.
    val behavior = intent.getStringExtra(EXTRA_BEHAVIOR)?.takeIf { it == "allow" || it == "deny" } ?: return
    val tag = intent.getStringExtra(EXTRA_TAG) ?: return
    val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
    val session = intent.getStringExtra(EXTRA_SESSION)
    if (behavior == "allow") {
      val km = context.getSystemService(KeyguardManager::class.java)
      // A missing KeyguardManager counts as locked; deny is never held back by the lock.
      if (km == null || km.isDeviceLocked) {
        HubPushService.show(context, registration, tag, title, "Unlock your phone to allow it. Nothing was sent.", HubPushService.NEEDS_YOU, session, quiet = true)
        return
      }
    }
    // goAsync lets the network call finish after onReceive returns; finish in the finally block
    // releases the broadcast even if post or show throws.
    val result = goAsync()
    Thread {
      try {
        val (code, error) = post(registration.base, ticket, behavior)
        val message = outcome(behavior, code, error)
        // Cancels with the same tag and id 0.
        if (message == null) NotificationManagerCompat.from(context).cancel(tag, 0)
        else HubPushService.show(context, registration, tag, title, message, HubPushService.NEEDS_YOU, session, quiet = true)
      } finally {
        result.finish()
      }
    }.start()
  }

  /**
   * Returns the HTTP status and any "error" field in the body; any exception while connecting or
   * writing gives 0 to null, which outcome reports as unreachable.
   */
  private fun post(base: String, ticket: String, behavior: String): Pair<Int, String?> = try {
    val conn = URL("$base/api/push").openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "POST"
      // Redirects are not followed, so a 3xx comes back as a non-success code.
      conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = false
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      conn.outputStream.use { it.write(JSONObject().put("op", "answer").put("ticket", ticket).put("behavior", behavior).toString().toByteArray()) }
      val code = conn.responseCode
      // errorStream can be null, which the safe call below turns into no error text.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      // An unreadable or non-JSON body keeps the status code but yields no error text.
      val err = try {
        stream?.bufferedReader()?.use { JSONObject(it.readText()).optString("error") }
      } catch (e: Exception) { null }
      code to err
    } finally {
      conn.disconnect()
    }
  } catch (e: Exception) { 0 to null }

  companion object {
    const val ACTION = "tech.zenviren.csmhub.push.ANSWER"
    const val EXTRA_HOST = "host"
    const val EXTRA_TICKET = "ticket"
    const val EXTRA_BEHAVIOR = "behavior"
    const val EXTRA_TAG = "tag"
    const val EXTRA_TITLE = "title"
    const val EXTRA_SESSION = "session"

    // null = the answer landed (tag gets cleared); anything else is the text
    // for the re-shown notification body.
    fun outcome(behavior: String, code: Int, error: String?): String? {
      // Example: deny, 403, "Expired." gives "Not denied: Expired. Open CSM to answer."; allow
      // with code 0 gives "Not allowed: CSM could not be reached. Open CSM to answer."
      if (code in 200..299) return null
      val verb = if (behavior == "allow") "Not allowed" else "Not denied"
      val detail = when {
        code == 0 -> "CSM could not be reached"
        // The trailing period is trimmed so the sentence does not end with two.
        !error.isNullOrBlank() -> error.trimEnd('.')
        else -> "CSM answered $code"
      }
      return "$verb: $detail. Open CSM to answer."
    }
  }
}
