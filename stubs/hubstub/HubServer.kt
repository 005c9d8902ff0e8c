/*
 * Stand-in for a CSM hub, the server that this app talks to: HTTP on loopback, on a port that the
 * system picks, answering POST /api/push. "needs" answers with the session it holds as needing
 * you, its question under "answer" while the ticket is pending; "answer" spends a pending ticket
 * (200) and refuses any other (409, {"error": ...}). It keeps every body it was sent.
 */
package hubstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class HubServer : AutoCloseable {
  class Session(
    val id: String,
    val title: String,
    val status: String,
    val body: String,
    val ticket: String? = null,
    val allow: Boolean = false,
    val text: String = "",
  )

  /** The session that needs you, or null when nothing does. */
  @Volatile var needing: Session? = null
    set(value) {
      field = value
      value?.ticket?.let { pending += it }
    }

  private val pending = java.util.Collections.synchronizedSet(mutableSetOf<String>())
  val received = CopyOnWriteArrayList<JSONObject>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val base: String

  init {
    server.createContext("/api/push") { exchange -> exchange.use { handle(it) } }
    server.start()
    base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
  }

  private fun handle(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST") return reply(exchange, 405, JSONObject().put("error", "POST only"))
    val request = JSONObject(exchange.requestBody.bufferedReader().readText())
    received += request
    when (request.optString("op")) {
      "needs" -> reply(exchange, 200, needs())
      "answer" ->
        if (pending.remove(request.optString("ticket"))) reply(exchange, 200, JSONObject().put("ok", true))
        else reply(exchange, 409, JSONObject().put("error", "That question is no longer waiting."))
      else -> reply(exchange, 400, JSONObject().put("error", "unknown op"))
    }
  }

  private fun needs(): JSONObject {
    val s = needing ?: return JSONObject()
    val o = JSONObject().put("title", s.title).put("sessionId", s.id).put("status", s.status).put("body", s.body)
    if (s.ticket != null && s.ticket in pending) {
      o.put("answer", JSONObject().put("ticket", s.ticket).put("allow", s.allow).put("text", s.text))
    }
    return o
  }

  private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}
