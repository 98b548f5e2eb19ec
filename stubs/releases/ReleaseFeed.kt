/*
 * Stand-in for the release feed of AppUpdate.REPO (a GitHub repository's releases API), used by
 * AppUpdate.check. It serves the releases it is given, newest first: GET /releases/latest answers
 * the newest one that is neither a draft nor a prerelease (404 when there is none), and
 * GET /releases?per_page=N the first N (30 by default), each with tag_name, draft, prerelease and
 * its APK as an asset. Point the app at it with the system property mellazo.releases = url.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ReleaseFeed(private val releases: List<Release>) : AutoCloseable {
    /** One release; apk is its asset's file name, or null for a release without one. */
    data class Release(val tag: String, val apk: String? = null, val draft: Boolean = false, val prerelease: Boolean = false)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/releases") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val perPage = query["per_page"]?.toIntOrNull() ?: 30
            val (code, body) = when {
                ex.requestMethod != "GET" -> 405 to """{"message":"GET only"}"""
                ex.requestURI.path == "/releases/latest" ->
                    releases.firstOrNull { !it.draft && !it.prerelease }?.let { 200 to json(it) }
                        ?: (404 to """{"message":"Not Found"}""")
                ex.requestURI.path == "/releases" -> 200 to releases.take(perPage).joinToString(",", "[", "]") { json(it) }
                else -> 404 to """{"message":"Not Found"}"""
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun json(r: Release): String {
        val assets = listOfNotNull(r.apk).joinToString(",") {
            """{"name":"$it","browser_download_url":"$url/download/${r.tag}/$it"}"""
        }
        return """{"tag_name":"${r.tag}","draft":${r.draft},"prerelease":${r.prerelease},"assets":[$assets]}"""
    }

    override fun close() = server.stop(0)
}
