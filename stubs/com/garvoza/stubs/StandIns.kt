// Stand-in for the outside hosts the app reads (card database, market pages and price guide, eBay,
// exchange rates, card images): one HTTP server on 127.0.0.1 that answers for each host under
// /{host}/... from the data in stubs/cards.json. Test code only. start() also points the app's
// settings (system properties) and the WebView stand-in (HtmlUnitWebView) at it.
package com.garvoza.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** One request: the host it was meant for, its decoded path and query parameters. */
class Req(val host: String, val path: String, val query: Map<String, String>)

class Res(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    constructor(code: Int, type: String, text: String) : this(code, "$type; charset=utf-8", text.toByteArray())

    companion object {
        fun json(v: Any) = Res(200, "application/json", v.toString())
        fun html(text: String) = Res(200, "text/html", text)
        fun redirect(to: String) = Res(302, "text/plain", ByteArray(0), mapOf("Location" to to))
        val notFound = Res(404, "text/plain", "not found")
    }
}

class StandIns private constructor(private val server: HttpServer, val data: CardData) {
    val base = "http://127.0.0.1:${server.address.port}"
    private val cardDb = CardDatabase(data)
    private val market = MarketPages(data)
    private val ebay = EbayPages(data)

    /** Where this server answers for [host]. */
    fun of(host: String) = "$base/$host"

    fun stop() = server.stop(0)

    private fun answer(r: Req): Res? = when {
        r.host == "api.tcgdex.net" -> cardDb.answer(r)
        r.host == "www.cardmarket.com" -> market.page(r)
        r.host == "downloads.s3.cardmarket.com" -> market.priceGuide(r)
        r.host.startsWith("www.ebay.") || r.host.startsWith("signin.ebay.") -> ebay.page(r)
        r.host == "api.frankfurter.app" -> ebay.rates(r)
        // Every image request to these hosts gets the same grey PNG, whatever its path, even one
        // ending in .jpg, unlike the real hosts, which serve each card's own picture.
        r.host in setOf("assets.tcgdex.net", "product-images.s3.cardmarket.com", "i.ebayimg.com") ->
            Res(200, "image/png", placeholder)
        else -> null
    }

    companion object {
        /**
         * Starts the stand-ins on 127.0.0.1:[port] (0: a free port) and sets the settings:
         * garvoza.tcgdex, garvoza.priceguide, garvoza.rates, and garvoza.web for the WebView stand-in.
         */
        fun start(port: Int = 0, data: CardData = CardData.load()): StandIns {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
            val s = StandIns(server, data)
            server.createContext("/") { ex ->
                val raw = ex.requestURI.rawPath.removePrefix("/")
                val req = Req(raw.substringBefore('/'), "/" + decode(raw.substringAfter('/', "")), query(ex.requestURI.rawQuery))
                val res = try { s.answer(req) ?: Res.notFound } catch (e: Exception) { Res(500, "text/plain", e.toString()) }
                res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                ex.responseHeaders.add("Content-Type", res.type)
                ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
                ex.responseBody.use { it.write(res.body) }
            }
            server.start()
            System.setProperty("garvoza.web", s.base)
            System.setProperty("garvoza.tcgdex", s.of("api.tcgdex.net"))
            System.setProperty("garvoza.priceguide", s.of("downloads.s3.cardmarket.com"))
            System.setProperty("garvoza.rates", s.of("api.frankfurter.app"))
            return s
        }

        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        /** Query parameters, decoded; a repeated name keeps its last value. */
        fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        /** A plain grey card-shaped picture for every card image. */
        private val placeholder: ByteArray by lazy {
            val img = BufferedImage(245, 342, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color.LIGHT_GRAY; fillRect(0, 0, 245, 342); color = Color.GRAY; fillRect(12, 12, 221, 150); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
