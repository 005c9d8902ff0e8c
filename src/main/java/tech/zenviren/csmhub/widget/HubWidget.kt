/*
 * Keeps one JSON snapshot in private shared preferences and paints it onto the widget. The update,
 * pushed and onUpdate paths all end in paint, which reads the stored string again each time.
 * Snapshot does the parsing and folding, and this class maps its view onto three fixed row slots,
 * colours and click intents.
 */
package tech.zenviren.csmhub.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import java.text.DateFormat
import tech.zenviren.csmhub.R
import tech.zenviren.csmhub.push.HubPushService

/**
 * The home-screen widget: paints [Snapshot.view] of the snapshot the app handed over, kept in the
 * app's private shared preferences, and folds each push into it.
 */
class HubWidget : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
    repaint(context, manager, ids)

  companion object {
    private const val PREFS = "csm-hub-widget"
    private const val SNAPSHOT = "snapshot"
    // These are parallel slot tables: index i of ROW, DOT, TITLE and META is the same row, and
    // their length of three caps how many rows are shown.
    private val ROW = intArrayOf(R.id.widget_row0, R.id.widget_row1, R.id.widget_row2)
    private val DOT = intArrayOf(R.id.widget_dot0, R.id.widget_dot1, R.id.widget_dot2)
    private val TITLE = intArrayOf(R.id.widget_title0, R.id.widget_title1, R.id.widget_title2)
    private val META = intArrayOf(R.id.widget_meta0, R.id.widget_meta1, R.id.widget_meta2)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The app hands over a new snapshot: it is stored and every widget is repainted. */
    fun update(context: Context, json: String) {
      // The snapshot is stored before repainting because paint reads it back from these
      // preferences rather than taking json directly.
      prefs(context).edit().putString(SNAPSHOT, json).commit()
      val manager = AppWidgetManager.getInstance(context)
      repaint(context, manager, manager.getAppWidgetIds(ComponentName(context, HubWidget::class.java)))
    }

    private fun repaint(context: Context, manager: AppWidgetManager, ids: IntArray) {
      // One RemoteViews is built and sent to every id, so all instances show the same snapshot.
      val views = paint(context)
      for (id in ids) manager.updateAppWidget(id, views)
    }

    /** Folds one push into the stored snapshot; nothing changes when it can't be folded. */
    fun pushed(context: Context, hostId: String, host: String, session: String, title: String, status: String) {
      // Snapshot.pushed returns null when nothing is stored yet or the session is empty, and then
      // the widgets stay as they are.
      val json = Snapshot.pushed(prefs(context).getString(SNAPSHOT, null), hostId, host, session, title, status)
      if (json != null) update(context, json)
    }

    private fun paint(context: Context): RemoteViews {
      val now = System.currentTimeMillis()
      // formatSameDayTime gives just the time for a moment on the same day as now, and a date
      // otherwise.
      val view = Snapshot.view(prefs(context).getString(SNAPSHOT, null), now) {
        DateUtils.formatSameDayTime(it, now, DateFormat.SHORT, DateFormat.SHORT).toString()
      }
      // Infix and binds tighter than ==, so the mask is applied before the comparison.
      val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
      // A null ink keeps the layout's and resources' colours.
      val ink = if (night) view.dark else view.light
      val rv = RemoteViews(context.packageName, R.layout.hub_widget)
      rv.setTextViewText(R.id.widget_head, view.head)
      shown(rv, R.id.widget_note, view.note)
      shown(rv, R.id.widget_foot, view.foot)
      // With two rows, slot 2 is set GONE and skipped.
      for (i in ROW.indices) {
        val row = view.rows.getOrNull(i)
        rv.setViewVisibility(ROW[i], if (row == null) View.GONE else View.VISIBLE)
        if (row == null) continue
        rv.setTextViewText(TITLE[i], row.title)
        rv.setTextViewText(META[i], row.meta)
        // Any dot other than done is painted as waiting.
        val done = row.dot == "done"
        rv.setTextColor(DOT[i], when {
          ink == null -> context.getColor(if (done) R.color.widget_done else R.color.widget_waiting)
          done -> ink.done
          else -> ink.waiting
        })
        // The id is URI-encoded, so s/2 becomes s%2F2 and stays one path segment of the deep link.
        rv.setOnClickPendingIntent(ROW[i],
          HubPushService.open(context, "csm://${row.hostId}/session/${Uri.encode(row.id)}"))
      }
      if (ink != null) {
        rv.setInt(R.id.widget_root, "setBackgroundColor", ink.bg)
        // The spread adds the three title ids to the head, and all of them take the foreground
        // colour.
        for (id in intArrayOf(R.id.widget_head, *TITLE)) rv.setTextColor(id, ink.fg)
        for (id in intArrayOf(R.id.widget_note, R.id.widget_foot, *META)) rv.setTextColor(id, ink.muted)
      }
      // A tap outside a row launches the app; with no launch intent, the root gets no click
      // action.
      context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        rv.setOnClickPendingIntent(R.id.widget_root,
          PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
      }
      return rv
    }

    // A null text hides the view instead of showing it empty.
    private fun shown(rv: RemoteViews, id: Int, text: String?) {
      rv.setViewVisibility(id, if (text == null) View.GONE else View.VISIBLE)
      if (text != null) rv.setTextViewText(id, text)
    }
  }
}
