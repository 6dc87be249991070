// Stand-in for the app's PHP backend, which cannot be had: a small HTTP server (the JDK's own
// com.sun.net.httpserver) on 127.0.0.1 serving the app's endpoints from in-memory state built from seed.json.
// The app is not changed to reach it: with the JVM's http.proxyHost/http.proxyPort pointing here,
// every request for api.service.example arrives in proxy form and is routed on the URI's path:
//   POST /app/r2/<endpoint>.php      the app endpoints (util_url = http://api.service.example/app/r2)
//   POST /app/r2/view/exe_buy.php    billing endpoints under util_view (.../app/r2/view)
//   GET  /app/r2/view/<page>         overview pages (only with a pass issued by /overview/get_view.php)
//   GET  /img/<path>                 seeded placeholder images and uploads (util_path = .../img/)
// Start it in-process with BackendServer.start(port) (0 = a free port), or run main(port).
package backend

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer private constructor(
    /** The whole state; public so tests can read and change it (use store.tx { } for consistency). */
    val store: Store,
    private val server: HttpServer,
    private val pool: ExecutorService,
) {
    val port: Int get() = server.address.port
    private val api = Api(store)
    private val json = ObjectMapper()

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: "/"
            when {
                path.startsWith("/img/") && ex.requestMethod != "POST" -> {
                    val bytes = store.image(path.removePrefix("/img/")) ?: return send(ex, 404, "text/plain", "not found")
                    send(ex, 200, contentType(bytes), bytes)
                }
                path.startsWith(VIEW) && !path.endsWith(".php") -> {
                    val q = form(ex.requestURI.rawQuery ?: "")
                    val html = api.overviewPage(path.removePrefix(VIEW), q["member_ship"] ?: "", q["pass"] ?: "")
                    if (html == null) send(ex, 403, HTML, "<html><body><p>表示出来ませんでした。</p></body></html>")
                    else send(ex, 200, HTML, html)
                }
                else -> {
                    val params = form(ex.requestURI.rawQuery ?: "") +
                        form(ex.requestBody.use { String(it.readAllBytes(), Charsets.ISO_8859_1) })
                    val reply = if (path.startsWith(BASE)) api.handle(path.removePrefix(BASE), params) else null
                    if (reply == null) send(ex, 404, "text/plain", "not found")
                    else send(ex, 200, "application/json; charset=utf-8", json.writeValueAsBytes(reply))
                }
            }
        } catch (e: Api.Forbidden) {
            send(ex, 403, "text/plain", "forbidden")
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "text/plain", "error: $e")
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) = send(ex, status, type, body.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(status, -1)
        else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    private fun contentType(b: ByteArray) = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
        else -> "image/jpeg"
    }

    companion object {
        private const val BASE = "/app/r2"
        private const val VIEW = "/app/r2/view/"
        private const val HTML = "text/html; charset=utf-8"

        /** Starts a server on 127.0.0.1:[port] (0 = a free port) with a fresh state from the seed. */
        fun start(port: Int = 0): BackendServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            val backend = BackendServer(Store(Seed.load()), http, pool)
            http.createContext("/") { backend.handle(it) }
            http.executor = pool
            http.start()
            return backend
        }

        /** Parses an application/x-www-form-urlencoded string (UTF-8) into a map. */
        fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val name = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    }
}

fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("backend stand-in listening on 127.0.0.1:${server.port}")
}
