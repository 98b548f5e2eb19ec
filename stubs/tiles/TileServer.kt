/*
 * Stand-in for the map tile server of Tiles.url, used by the map (TileMap, fetchTiles). It answers
 * GET /<style>/<z>/<x>/<y>[@2x].png with a plain PNG tile (256 px, 512 px for @2x) in the style's
 * land colour, and 404 for a tile outside the world at that zoom. Point the app at it with the
 * system property mellazo.tiles = url.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class TileServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val g = Regex("""/(\w+)/(\d+)/(-?\d+)/(-?\d+)(@2x)?\.png""").matchEntire(ex.requestURI.path)?.groupValues
            val z = g?.get(2)?.toInt() ?: 99
            if (g == null || z > 30 || listOf(g[3], g[4]).any { it.toLong() !in 0 until (1L shl z) }) {
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            val edge = if (g[5].isEmpty()) 256 else 512
            val img = BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB)
            val land = if (g[1].startsWith("dark")) 0x131B27 else 0xE9E7E2
            for (px in 0 until edge) for (py in 0 until edge) img.setRGB(px, py, land)
            val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
