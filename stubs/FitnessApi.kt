// Stand-in for the fitness API server (fitness-api.example) and its sign-in: an HTTP server on
// 127.0.0.1 that files each uploaded record under its user and day. This JVM's https URLs go to it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.*
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object FitnessApi {
    private val sessions = ConcurrentHashMap<String, String>()
    /** user to day to record */
    val records = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private var server: HttpServer? = null

    init {
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", server?.address?.port ?: 1, u.file).openConnection()
            }
        }
    }

    fun signIn(user: String, token: String) { sessions[token] = user }

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/functions/v1/fitness-api/api/device/sync") { x ->
                val user = sessions[x.requestHeaders.getFirst("x-fitness-session")]
                val status = if (user == null) 401 else try {
                    val record = JSONObject(x.requestBody.readBytes().decodeToString())
                    records.getOrPut(user) { ConcurrentHashMap() }[record.getString("day")] = record
                    200
                } catch (_: Exception) { 400 }
                x.sendResponseHeaders(status, -1)
                x.close()
            }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null; records.clear(); sessions.clear() }
}
