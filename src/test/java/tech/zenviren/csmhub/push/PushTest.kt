package tech.zenviren.csmhub.push

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import hubstub.HubServer
import hubstub.PushGateway
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.zenviren.csmhub.MainActivity
import tech.zenviren.csmhub.R
import tech.zenviren.csmhub.widget.HubWidget

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val hub = HubServer()
  /**
   * Registering h1 gives it keys and points it at the hub. Every push below is sealed to these
   * keys unless a test passes others.
   */
  private val reg = Registrations(app).put("h1", "Desk", hub.base, "https://push.invalid/h1")
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * This is a waiting session with ticket t1 that allows an answer. Its id s/1 contains a slash,
   * which the tap link must encode.
   */
  private val offer = HubServer.Session("s/1", "Build", "waiting", "Building", "t1", allow = true, text = "Run the tests?")

  @After
  fun stop() {
    hub.close()
    // The hooks are static, so leaving them set would change later tests.
    HubPushService.onScreen = null
    HubPushService.onArrive = null
  }

  private fun push(payload: JSONObject, keys: WebPushCrypto.Keys = reg.keys) =
    Robolectric.buildService(HubPushService::class.java).create().get()
      .onMessageReceived(PushGateway.message(payload, keys.publicKey, keys.auth))

  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

  /** Sends a notification button's intent and waits for AnswerReceiver's thread to change [tag]. */
  private fun answer(tag: String, button: PendingIntent) {
    val before = notifications.getNotification(tag, 0)
    button.send()
    shadowOf(Looper.getMainLooper()).idle()
    val deadline = System.currentTimeMillis() + 10_000
    while (notifications.getNotification(tag, 0) === before && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test
  fun aPushForASessionWithAnOfferIsShownWithItsButtons() {
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val widget = widgets.createWidget(HubWidget::class.java, R.layout.hub_widget)
    // The widget starts at count 0, so a head reading 1 below shows that the push was folded in.
    HubWidget.update(app, """{"v":1,"count":0,"hosts":1,"reached":1,"locked":false}""")
    val arrived = mutableListOf<String>()
    HubPushService.onArrive = { arrived += it }
    hub.needing = offer

    // The payload's r and s reach the hub as read and seq.
    push(JSONObject().put("r", "read-1").put("s", 7))

    // The tag is csm-, the host id, a dash, then the session id; the notification id is 0.
    val n = notifications.getNotification("csm-h1-s/1", 0)
    assertEquals("Build", n.text(Notification.EXTRA_TITLE))
    assertEquals("Run the tests?", n.text(Notification.EXTRA_TEXT))
    assertEquals("needs-you", n.channelId)
    assertEquals(listOf("Deny", "Allow"), n.actions.map { it.title.toString() })
    assertTrue(n.actions[1].isAuthenticationRequired)
    assertTrue(notifications.getNotification("csm-h1-summary", 0).flags and Notification.FLAG_GROUP_SUMMARY != 0)
    val tap = shadowOf(n.contentIntent).savedIntent
    assertEquals("csm://h1/session/s%2F1", tap.dataString)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
    assertEquals(listOf("h1"), arrived)
    assertEquals("read-1", hub.received.single().getString("read"))
    assertEquals(7, hub.received.single().getLong("seq"))
    assertEquals("CSM · 1 needs you",
      widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_head).text.toString())
  }

  @Test
  fun theAnswerButtonsReachTheHub() {
    val tag = "csm-h1-s/1"
    hub.needing = offer
    push(JSONObject())
    val deny = notifications.getNotification(tag, 0).actions[0].actionIntent

    // Deny sends ticket t1 to the hub and removes the notification.
    answer(tag, deny)
    assertEquals(JSONObject().put("op", "answer").put("ticket", "t1").put("behavior", "deny").toString(),
      hub.received.last().toString())
    assertNull(notifications.getNotification(tag, 0))

    push(JSONObject()) // the ticket is spent: shown again without buttons
    answer(tag, deny) // the stale button: the hub refuses it
    assertEquals("Not denied: That question is no longer waiting. Open CSM to answer.",
      notifications.getNotification(tag, 0).text(Notification.EXTRA_TEXT))

    hub.needing = HubServer.Session("s/1", "Build", "waiting", "Building", "t2", allow = true, text = "Deploy?")
    push(JSONObject())
    // With the device locked, Allow is refused on the phone: the text changes and the hub's
    // request count stays the same.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
    val sent = hub.received.size
    answer(tag, notifications.getNotification(tag, 0).actions[1].actionIntent)
    assertEquals("Unlock your phone to allow it. Nothing was sent.",
      notifications.getNotification(tag, 0).text(Notification.EXTRA_TEXT))
    assertEquals(sent, hub.received.size)
  }

  @Test
  fun theRulesOfAPush() {
    // A push with t set is a test push. It is shown under its own tag without asking the hub.
    push(JSONObject().put("t", 1))
    assertEquals("Push is working", notifications.getNotification("csm-h1-test", 0).text(Notification.EXTRA_TITLE))
    assertTrue(hub.received.isEmpty())

    hub.needing = offer
    // While onScreen names this host, a push makes no request to the hub.
    HubPushService.onScreen = "h1"
    push(JSONObject())
    assertTrue(hub.received.isEmpty())
    HubPushService.onScreen = null

    val shown = notifications.size()
    push(JSONObject(), WebPushCrypto.generate()) // sealed to keys no registration holds
    // A push that can't be opened posts nothing.
    assertEquals(shown, notifications.size())
    assertTrue(hub.received.isEmpty())

    // A done session goes to the finished channel with its status text and no buttons, even though
    // its ticket allows an answer.
    hub.needing = HubServer.Session("s2", "Deploy", "done", "Deployed", "t9", allow = true, text = "Again?")
    push(JSONObject())
    val done = notifications.getNotification("csm-h1-s2", 0)
    assertEquals("finished", done.channelId)
    assertEquals("Deployed", done.text(Notification.EXTRA_TEXT))
    assertNull(done.actions)

    // When nothing needs the user, a generic notification under csm-h1 names the host.
    hub.needing = null
    push(JSONObject())
    val generic = notifications.getNotification("csm-h1", 0)
    assertEquals("Something needs you in CSM", generic.text(Notification.EXTRA_TITLE))
    assertEquals("Open Desk to see which session.", generic.text(Notification.EXTRA_TEXT))
  }

  @Test
  fun webPushCryptoOpensRfc8291sExample() {
    val b64 = { s: String -> Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
    val keys = WebPushCrypto.Keys(b64("q1dXpw3UpT5VOmu_cf_v6ih07Aems3njxI-JWgLcM94"),
      b64("BCVxsr7N_eNgVRqvHtD0zTZsEc6-VV-JvLexhqUzORcxaOzi6-AYWXvTBHm4bjyPjs7Vd8pZGH6SRpkNtoIAiw4"),
      b64("BTBZMqHH6r4Tts7J_aSIgg"))
    val body = b64("DGv6ra1nlYgDCS1FRnbzlwAAEABBBP4z9KsN6nGRTbVYI_c7VJSPQTBtkgcy27mlmlMoZIIgDll6e3vCYLocInmYWAmS6TlzAC8wEqKK" +
      "6PBru3jl7A_yl95bQpu6cVPTpK4Mqgkf1CXztLVBSt2Ks3oZwbuwXPXLWyouBWLVWGNWQexSgSxsj_Qulcy4a-fN")
    assertEquals("When I grow up, I want to be a watermelon", String(WebPushCrypto.decrypt(body, keys)!!))
    // Changing one byte makes decryption return null instead of altered text.
    body[body.size - 1] = (body.last() + 1).toByte()
    assertNull(WebPushCrypto.decrypt(body, keys))
    // A truncated body returns null as well.
    assertNull(WebPushCrypto.decrypt(body.copyOf(102), keys))
  }

  @Test
  fun registrationsKeepAHostsKeys() {
    val registrations = Registrations(app)
    // Putting an existing host again keeps its private key.
    val renamed = registrations.put("h1", "Desk 2", reg.base, reg.endpoint)
    assertArrayEquals(reg.keys.d, renamed.keys.d)
    registrations.put("h2", "Lab", "http://lab", "e2")
    // sync renames and rebases hosts it already knows and keeps their endpoint and auth. It adds
    // no unknown host (h3) and keeps unlisted hosts, so h2 stays.
    registrations.sync(listOf(Triple("h1", "Office", "http://office"), Triple("h3", "Gone", "http://gone")))
    val synced = registrations.get("h1")!!
    assertEquals("Office" to "http://office", synced.name to synced.base)
    assertEquals(reg.endpoint, synced.endpoint)
    assertArrayEquals(reg.keys.auth, synced.keys.auth)
    assertEquals(setOf("h1", "h2"), registrations.all().map { it.hostId }.toSet())
    registrations.remove("h2")
    assertNull(registrations.get("h2"))
    // all() skips an entry that isn't JSON instead of failing.
    app.getSharedPreferences("csm-hub-push", 0).edit().putString("reg.h4", "{broken").commit()
    assertEquals(listOf("h1"), registrations.all().map { it.hostId })
  }
}
