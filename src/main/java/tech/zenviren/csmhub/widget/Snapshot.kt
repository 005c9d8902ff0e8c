package tech.zenviren.csmhub.widget

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the snapshot the app wrote into what the widget draws. Kept
 * independent of Android so the shape of the view is a plain function of
 * the data.
 */
object Snapshot {

    /** How many rows the widget draws. */
    const val ROWS = 3

    /** Past this the numbers are too old to pass off as current. */
    const val STALE_MS = 30 * 60 * 1_000L

    /** Labels for the statuses a push can carry. A push only learns a session
     *  exists, so it writes a placeholder label the next repaint corrects. */
    private val PUSH_LABEL = mapOf(
        "waiting" to "Waiting for you",
        "done" to "Finished",
    )

    /** Plurals stay honest in a number the user must trust. */
    private fun plural(n: Int, one: String, many: String) =
        if (n == 1) "1 $one" else "$n $many"

    private fun parse(json: String?): JSONObject? = try {
        // Only a snapshot marked version 1 is read. A missing or different "v", or JSON that fails
        // to parse, gives null, which shows the fresh-install view.
        json?.let { JSONObject(it) }?.takeIf { it.optInt("v") == 1 }
    } catch (_: Exception) {
        null
    }

    private fun ink(o: JSONObject?): Ink? {
        o ?: return null
        // Colours are read as Long and cut to Int so an ARGB value stored unsigned keeps its bits.
        // For example, 4278190080 becomes -16777216, which is 0xFF000000.
        return try {
            Ink(
                o.getLong("bg").toInt(),
                o.getLong("fg").toInt(),
                o.getLong("muted").toInt(),
                o.getLong("waiting").toInt(),
                o.getLong("done").toInt(),
            )
        } catch (_: Exception) {
            // One missing or non-numeric colour drops the whole mode to null rather than drawing
            // part of a theme.
            null
        }
    }

    data class Ink(
        val bg: Int,
        val fg: Int,
        val muted: Int,
        val waiting: Int,
        val done: Int,
    )

    data class Row(
        val hostId: String,
        val id: String,
        val title: String,
        val meta: String,
        /** The status bucket the row's dot is drawn for. */
        val dot: String,
    )

    data class View(
        val head: String,
        val note: String?,
        val rows: List<Row>,
        val foot: String?,
        /** Null when the snapshot carries no usable colours for that mode. */
        val light: Ink?,
        val dark: Ink?,
    )

    /**
     * Paint the state the app last handed over, or a fresh-install view when
     * there is no readable snapshot.
     *
     * @param now   when the widget is being painted, epoch ms
     * @param time  the short-date formatter, injected so the view stays
     *              free of Android imports.
     */
    fun view(json: String?, now: Long, time: (Long) -> String): View {
        val o = parse(json)
        if (o == null) {
            // The state a fresh install shows.
            return View(
                head = "CSM",
                note = "Open CSM Hub to see what needs you.",
                rows = emptyList(),
                foot = null,
                light = null,
                dark = null,
            )
        }

        val count = o.optInt("count")
        val hosts = o.optInt("hosts")
        val reached = o.optInt("reached")
        /**
         * A snapshot without "locked" counts as locked, so names are hidden unless the app said
         * otherwise.
         */
        val locked = o.optBoolean("locked", true)
        val rows = mutableListOf<Row>()
        o.optJSONArray("rows")?.let { arr ->
            if (locked) return@let
            // Rows are skipped entirely while locked. At most ROWS entries are read, and
            // non-object entries are dropped without taking a slot.
            for (i in 0 until minOf(arr.length(), ROWS)) {
                val r = arr.optJSONObject(i) ?: continue
                rows += Row(
                    r.optString("hostId"),
                    r.optString("id"),
                    r.optString("title"),
                    "${r.optString("label")} · ${r.optString("host")}",
                    r.optString("dot"),
                )
            }
        }

        val head = if (count > 0) "CSM · ${plural(count, "needs you", "need you")}" else "CSM"
        /**
         * The order sets priority. No hosts outranks none reachable, which outranks nothing
         * pending, so only the most basic problem shows.
         */
        val note = when {
            hosts == 0 -> "No hosts yet. Open CSM Hub to add one."
            reached == 0 -> "No host is reachable."
            count == 0 -> "Nothing needs you"
            locked -> "The lock is on, so session names are hidden."
            rows.isEmpty() -> "Open CSM Hub to see which sessions."
            else -> null
        }
        /**
         * A missing "at" reads as 0, which is always older than STALE_MS (1,800,000 ms), so it
         * shows as not updated.
         */
        val at = o.optLong("at")
        val foot = if (hosts == 0) null else buildList {
            val seen = time(at)
            add(if (now - at > STALE_MS) "Not updated since $seen" else "As of $seen")
            // With 3 hosts and 1 reached, this adds "2 hosts unreachable". It is left out when
            // none are reached, since the note already says so.
            if (reached in 1 until hosts) add(plural(hosts - reached, "host unreachable", "hosts unreachable"))
        }.joinToString(" · ")

        val theme = o.optJSONObject("colours")
        return View(
            head = head,
            note = note,
            rows = rows,
            foot = foot,
            light = ink(theme?.optJSONObject("light")),
            dark = ink(theme?.optJSONObject("dark")),
        )
    }

    /**
     * Fold one push into the snapshot, and return the snapshot to write.
     *
     * A push carries less than a repaint does: the session's id, its title, and
     * which bucket it moved to. The session is counted once and, when names are
     * not locked, put at the top of the rows until the app next repaints.
     *
     * @param json  the widget's stored JSON, or null if there isn't one yet
     * @return the JSON to store, or null when the stored snapshot is unreadable
     *         or the session id is empty.
     */
    fun pushed(
        json: String?,
        hostId: String,
        host: String,
        session: String,
        title: String,
        status: String,
    ): String? {
        val o = parse(json) ?: return null
        if (session.isEmpty()) return null

        // Count each session only once per host; the ids seen so far are kept in the file.
        val ids = o.optJSONObject("ids") ?: JSONObject().also { o.put("ids", it) }
        val list = ids.optJSONArray(hostId) ?: JSONArray().also { ids.put(hostId, it) }
        var found = false
        for (i in 0 until list.length()) if (list.optString(i) == session) {
            found = true
            break
        }
        if (!found) {
            list.put(session)
            // Ids are kept per host, so the same session id on two hosts counts twice.
            o.put("count", o.optInt("count") + 1)
        }

        // While locked, only the count changes and the stored rows stay as they were.
        if (!o.optBoolean("locked", true)) {
            // A placeholder the next repaint corrects. Only the two statuses a
            // push can carry get their own label; anything else reads "Needs you".
            val fresh = JSONArray().put(
                JSONObject()
                    .put("hostId", hostId).put("host", host)
                    .put("id", session).put("title", title)
                    .put("label", PUSH_LABEL[status] ?: "Needs you")
                    .put("dot", if (status == "done") "done" else "waiting")
            )
            // The pushed row goes first, then old rows fill up to ROWS. For example, 3 old rows
            // with one matching the session leave the fresh row plus the 2 others.
            val old = o.optJSONArray("rows") ?: JSONArray()
            for (i in 0 until old.length()) {
                if (fresh.length() >= ROWS) break
                val r = old.optJSONObject(i) ?: continue
                // Same session again means it has changed, which is what a push
                // means, so it does not get a second row beside itself.
                if (r.optString("hostId") == hostId && r.optString("id") == session) continue
                fresh.put(r)
            }
            o.put("rows", fresh)
        }
        return o.toString()
    }
}
