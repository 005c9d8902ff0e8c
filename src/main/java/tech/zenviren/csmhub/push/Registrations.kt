/*
 * Keeps per-host push registrations as JSON strings in a private SharedPreferences file, with key
 * bytes base64url-encoded by the companion helpers. When a stored entry still decodes, put reuses
 * its key pair, so changing a host's name, base or endpoint keeps the keys it already has. sync
 * walks all() and calls put only for hosts whose stored name or base differ. A read failure makes
 * an entry look absent rather than throwing.
 */
package tech.zenviren.csmhub.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject

/**
 * Web Push registrations, one per host, each with its own key pair, name,
 * base and endpoint, stored in shared preferences under "reg.<hostId>".
 */
class Registrations(context: Context) {

    private val prefs = context.getSharedPreferences("csm-hub-push", Context.MODE_PRIVATE)

    class Registration(
        val hostId: String,
        val keys: WebPushCrypto.Keys,
        val name: String,
        val base: String,
        val endpoint: String,
    )

    /**
     * Every preference key is scanned and only "reg." keys are kept; entries that fail to parse
     * are dropped from the result.
     */
    fun all(): List<Registration> = prefs.all.keys
        .filter { it.startsWith(PREFIX) }
        .mapNotNull { get(it.removePrefix(PREFIX)) }

    fun get(hostId: String): Registration? {
        return try {
            // An absent entry returns null straight out of the function from inside the try.
            val raw = prefs.getString(PREFIX + hostId, null) ?: return null
            val o = JSONObject(raw)
            Registration(
                hostId,
                WebPushCrypto.Keys(
                    d = unb64(o.getString("d")),
                    publicKey = unb64(o.getString("pub")),
                    auth = unb64(o.getString("auth")),
                ),
                o.getString("name"),
                o.getString("base"),
                o.getString("endpoint"),
            )
        } catch (_: Exception) {
            // Malformed JSON, a missing field or bad base64 all end here, so a corrupt entry
            // behaves the same as a missing one.
            null
        }
    }

    /** Create (if new) or refresh a host's registration; reuses existing keys. */
    fun put(hostId: String, name: String, base: String, endpoint: String): Registration {
        // If get returns null, whether the entry is absent or unreadable, a fresh key pair is
        // generated and replaces whatever was stored.
        val keys = get(hostId)?.keys ?: WebPushCrypto.generate()
        val o = JSONObject()
            .put("d", b64(keys.d))
            .put("pub", b64(keys.publicKey))
            .put("auth", b64(keys.auth))
            .put("name", name)
            .put("base", base)
            .put("endpoint", endpoint)
        // commit, not apply: the entry is written synchronously before returning.
        prefs.edit().putString(PREFIX + hostId, o.toString()).commit()
        // Builds the result from the values just written instead of reading them back.
        return Registration(hostId, keys, name, base, endpoint)
    }

    fun remove(hostId: String) {
        prefs.edit().remove(PREFIX + hostId).commit()
    }

    /** Update name/base of stored registrations whose host entry has changed. */
    fun sync(hosts: List<Triple<String, String, String>>) {
        // hosts: list of (hostId, name, base)
        val byId = hosts.associateBy { it.first }
        for (reg in all()) {
            // Hosts missing from the list are left as they are; sync never removes entries.
            val h = byId[reg.hostId] ?: continue
            if (h.second != reg.name || h.third != reg.base) {
                // Keeps the stored endpoint, and put keeps the existing keys.
                put(reg.hostId, h.second, h.third, reg.endpoint)
            }
        }
    }

    companion object {
        private const val PREFIX = "reg."
        /**
         * URL-safe alphabet, no line breaks and no '=' padding; decoding must use the same flags.
         */
        private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        fun b64(b: ByteArray): String = Base64.encodeToString(b, FLAGS)
        fun unb64(s: String): ByteArray = Base64.decode(s, FLAGS)
    }
}
