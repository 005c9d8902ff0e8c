/*
 * Drives HubWidget through Robolectric's widget shadow and checks Snapshot's view and fold rules
 * directly. Each snapshot has two hosts, one of them reached, so the foot reports one unreachable
 * host. view is given a fixed time formatter so its texts can be compared exactly.
 */
package tech.zenviren.csmhub.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.zenviren.csmhub.R

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val now = System.currentTimeMillis()

  /**
   * Every row is on h1 at Desk with label Waiting; only id, title and dot vary.
   */
  private fun row(id: String, title: String, dot: String = "waiting") = JSONObject()
    .put("hostId", "h1").put("host", "Desk").put("id", id).put("title", title).put("label", "Waiting").put("dot", dot)

  /**
   * count follows the number of rows, and at is now, so the foot's time falls on the same day.
   */
  private fun snapshot(vararg rows: JSONObject, locked: Boolean = false) = JSONObject()
    .put("v", 1).put("count", rows.size).put("hosts", 2).put("reached", 1).put("at", now)
    .put("locked", locked).put("rows", JSONArray(rows.toList()))

  private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test
  fun paintsTheSnapshotAndFoldsInAPush() {
    val app = RuntimeEnvironment.getApplication()
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(HubWidget::class.java, R.layout.hub_widget)
    HubWidget.update(app, snapshot(row("s1", "Build"), row("s/2", "Review", "done")).toString())

    var view = widgets.getViewFor(id)
    assertEquals("CSM · 2 need you", view.text(R.id.widget_head))
    assertEquals(View.GONE, view.findViewById<View>(R.id.widget_note).visibility)
    assertEquals("Build", view.text(R.id.widget_title0))
    // The meta reads the row's label, then the host.
    assertEquals("Waiting · Desk", view.text(R.id.widget_meta0))
    assertEquals("Review", view.text(R.id.widget_title1))
    // With no palette in the snapshot, the done dot takes the resource colour.
    assertEquals(app.getColor(R.color.widget_done), view.findViewById<TextView>(R.id.widget_dot1).currentTextColor)
    assertEquals(View.GONE, view.findViewById<View>(R.id.widget_row2).visibility)
    assertTrue(view.text(R.id.widget_foot).startsWith("As of "))
    assertTrue(view.text(R.id.widget_foot).endsWith(" · 1 host unreachable"))
    // The row's click starts its deep link with the slash encoded.
    view.findViewById<View>(R.id.widget_row1).performClick()
    assertEquals("csm://h1/session/s%2F2", shadowOf(app).nextStartedActivity.dataString)

    // The new waiting session on h1 goes to the top, raises the count to 3 and moves Build down;
    // its meta shows the push's label.
    HubWidget.pushed(app, "h1", "Desk", "s3", "Deploy", "waiting")
    view = widgets.getViewFor(id)
    assertEquals("CSM · 3 need you", view.text(R.id.widget_head))
    assertEquals("Deploy", view.text(R.id.widget_title0))
    assertEquals("Waiting for you · Desk", view.text(R.id.widget_meta0))
    assertEquals("Build", view.text(R.id.widget_title1))
  }

  @Test
  fun paintsInTheSnapshotsColours() {
    val app = RuntimeEnvironment.getApplication()
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(HubWidget::class.java, R.layout.hub_widget)
    val ink = JSONObject().put("bg", 0xFF000000L).put("fg", 0xFFFFFFFFL).put("muted", 0xFF888888L)
      .put("waiting", 0xFFFF0000L).put("done", 0xFF00FF00L)
    // Only a light palette is given, and the test configuration is not night mode, so that palette
    // is the one painted.
    HubWidget.update(app, snapshot(row("s1", "Build")).put("colours", JSONObject().put("light", ink)).toString())
    val view = widgets.getViewFor(id)
    // fg reaches the titles, waiting reaches the dot and muted reaches the foot.
    assertEquals(0xFFFFFFFF.toInt(), view.findViewById<TextView>(R.id.widget_title0).currentTextColor)
    assertEquals(0xFFFF0000.toInt(), view.findViewById<TextView>(R.id.widget_dot0).currentTextColor)
    assertEquals(0xFF888888.toInt(), view.findViewById<TextView>(R.id.widget_foot).currentTextColor)
  }

  @Test
  fun viewRules() {
    val time = { at: Long -> "t$at" }
    // An unknown version and text that isn't JSON both give the same fresh view.
    val fresh = Snapshot.view("{\"v\":2}", now, time)
    assertEquals("Open CSM Hub to see what needs you.", fresh.note)
    assertEquals(fresh, Snapshot.view("not json", now, time))

    // No "locked" counts as locked: rows hidden, the note says why.
    val locked = Snapshot.view(snapshot(row("s1", "Build")).apply { remove("locked") }.toString(), now, time)
    assertEquals(emptyList<Snapshot.Row>(), locked.rows)
    assertEquals("The lock is on, so session names are hidden.", locked.note)

    val many = snapshot(row("a", "A"), row("b", "B"), row("c", "C"), row("d", "D"))
    // The first entry becomes a plain string and is dropped. Of the rest, only B and C are shown,
    // not D.
    many.getJSONArray("rows").put(0, "not a row")
    assertEquals(listOf("B", "C"), Snapshot.view(many.toString(), now, time).rows.map { it.title })

    // With no hosts, a note points to setup and there is no foot.
    val none = Snapshot.view(snapshot().put("hosts", 0).toString(), now, time)
    assertEquals("No hosts yet. Open CSM Hub to add one.", none.note)
    assertNull(none.foot)
    // With no host reached, the foot passes at through the formatter, so 5 becomes t5.
    val unreachable = Snapshot.view(snapshot(row("a", "A")).put("reached", 0).put("at", 5).toString(), now, time)
    assertEquals("No host is reachable.", unreachable.note)
    assertEquals("Not updated since t5", unreachable.foot)
    assertEquals("Nothing needs you", Snapshot.view(snapshot().toString(), now, time).note)

    val partial = JSONObject().put("bg", 1).put("fg", 2).put("muted", 3).put("waiting", 4)
    // A palette missing done is dropped whole, so dark is null.
    assertNull(Snapshot.view(snapshot().put("colours", JSONObject().put("dark", partial)).toString(), now, time).dark)
  }

  @Test
  fun pushRules() {
    // Nothing stored yet, or an empty session id, leaves nothing to fold.
    assertNull(Snapshot.pushed(null, "h1", "Desk", "s1", "Build", "waiting"))
    assertNull(Snapshot.pushed(snapshot().toString(), "h1", "Desk", "", "Build", "waiting"))

    // The same session counts once; on another host it counts again.
    var json = Snapshot.pushed(snapshot().toString(), "h1", "Desk", "s1", "Build", "waiting")
    // Updating the same session on h1 doesn't count it twice, and s1 on h2 counts separately, so
    // three pushes end at count 2.
    json = Snapshot.pushed(json, "h1", "Desk", "s1", "Build", "done")
    json = Snapshot.pushed(json, "h2", "Lab", "s1", "Build", "other")
    val o = JSONObject(json!!)
    assertEquals(2, o.getInt("count"))
    val rows = o.getJSONArray("rows")
    assertEquals(2, rows.length())
    // Rows are newest first: h2's push with status other reads Needs you, and h1's done push reads
    // Finished with a done dot.
    assertEquals("Needs you", rows.getJSONObject(0).getString("label"))
    assertEquals("Finished", rows.getJSONObject(1).getString("label"))
    assertEquals("done", rows.getJSONObject(1).getString("dot"))

    val full = snapshot(row("a", "A"), row("b", "B"), row("c", "C")).toString()
    // Pushing b again moves it to the top with its new title, leaving three rows rather than four.
    val capped = JSONObject(Snapshot.pushed(full, "h1", "Desk", "b", "B2", "waiting")!!).getJSONArray("rows")
    assertEquals(listOf("B2", "A", "C"), (0 until capped.length()).map { capped.getJSONObject(it).getString("title") })

    val locked = JSONObject(Snapshot.pushed(snapshot(row("a", "A"), locked = true).toString(), "h1", "Desk", "z", "Z", "waiting")!!)
    // While locked the count still rises, but A stays first, so the pushed title is not placed on
    // top.
    assertEquals(2, locked.getInt("count"))
    assertEquals("A", locked.getJSONArray("rows").getJSONObject(0).getString("title"))
  }
}
