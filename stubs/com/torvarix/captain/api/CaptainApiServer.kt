// Stand-in for the Torvarix captain API, which can't be had here: a small HTTP server on 127.0.0.1,
// port chosen when it starts, answering the offer calls that CaptainHttp sends (POST, JSON body,
// session Cookie). An offer is open until it is accepted or rejected; the session's apiUrl points
// the module at [url].
package com.torvarix.captain.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class CaptainApiServer(private val sessionCookie: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val settledOffers = HashSet<String>()
    private var lastTaskId = 0

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/captain/offers/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val (status, answer) = answer(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestHeaders.getFirst("Cookie"),
            body,
        )
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun answer(method: String, path: String, cookie: String?, body: String): Pair<Int, JSONObject> {
        if (method != "POST") return 405 to error("METHOD_NOT_ALLOWED")
        if (cookie?.split(';')?.any { it.trim() == sessionCookie } != true) return 401 to error("UNAUTHORIZED")
        val match = OFFER_PATH.matchEntire(path) ?: return 404 to error("NOT_FOUND")
        if (runCatching { JSONObject(body) }.isFailure) return 400 to error("BAD_REQUEST")
        val (offerId, action) = match.destructured
        if (!settledOffers.add(offerId)) return 409 to error("OFFER_NOT_OPEN")
        if (action == "reject") return 200 to JSONObject().put("ok", true)
        lastTaskId += 1
        return 200 to JSONObject().put("task", JSONObject().put("id", "task-$lastTaskId"))
    }

    private fun error(code: String) = JSONObject().put("code", code)

    override fun close() = server.stop(0)

    private companion object {
        val OFFER_PATH = Regex("/api/captain/offers/([^/]+)/(accept|reject)")
    }
}
