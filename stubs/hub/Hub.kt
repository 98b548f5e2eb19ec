/*
 * Stand-in for the hub's node list (GET /api/v1/nodes?heard_since=<epoch s>), used by
 * LiveRadio.fetchNetwork for the map. It serves the nodes it is given, those last seen at or after
 * heard_since, as {"nodes": [...]} with callsign, grid, lat, lon, mode and last_seen. Point the
 * app at it with the system property mellazo.hub = url.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class Hub(private val nodes: List<Node>) : AutoCloseable {
    /** One station as the hub lists it; grid, lat and lon may be unknown (JSON null). */
    data class Node(val callsign: String, val grid: String?, val lat: Double?, val lon: Double?, val mode: String, val lastSeen: Long)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/nodes") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val since = query["heard_since"]?.let { it.toLongOrNull() ?: -1 }
            val (code, body) = when {
                ex.requestMethod != "GET" -> 405 to """{"error":"GET only"}"""
                since == -1L -> 400 to """{"error":"heard_since is not a number"}"""
                else -> 200 to nodes.filter { since == null || it.lastSeen >= since }
                    .joinToString(",", """{"nodes":[""", "]}") { it.json() }
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun Node.json() =
        """{"callsign":${str(callsign)},"grid":${grid?.let(::str)},"lat":$lat,"lon":$lon,"mode":${str(mode)},"last_seen":$lastSeen}"""

    private fun str(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
