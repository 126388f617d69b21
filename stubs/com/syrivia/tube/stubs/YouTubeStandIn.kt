// Stand-in for YouTube's InnerTube player API and its media hosts, which can't be reached here:
// a JDK HttpServer on 127.0.0.1 (ephemeral port) that answers from the files of one folder.
// For video id X: X.mp4 (muxed video+audio), X.title (else X is the title), X.vtt (captions).
package com.syrivia.tube.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class YouTubeStandIn(private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    // clientName of each player request, in the order asked.
    val clientsAsked = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/youtubei/v1/player") { ex -> ex.use { player(it) } }
        server.createContext("/media/") { ex -> ex.use { media(it) } }
        server.start()
    }

    private fun player(ex: HttpExchange) {
        val req = JSONObject(ex.requestBody.readBytes().decodeToString())
        val id = req.optString("videoId")
        clientsAsked.add(req.optJSONObject("context")?.optJSONObject("client")?.optString("clientName").orEmpty())
        val video = file("$id.mp4")
        val res = JSONObject()
        if (video == null) {
            res.put("playabilityStatus", JSONObject().put("status", "ERROR").put("reason", "Video tidak tersedia: $id"))
        } else {
            res.put("playabilityStatus", JSONObject().put("status", "OK"))
            res.put("videoDetails", JSONObject().put("videoId", id).put("title", file("$id.title")?.readText()?.trim() ?: id))
            val format = JSONObject().put("itag", 18).put("url", "$baseUrl/media/${video.name}")
                .put("mimeType", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"").put("contentLength", video.length().toString())
            res.put("streamingData", JSONObject().put("formats", JSONArray().put(format)))
            file("$id.vtt")?.let {
                val track = JSONObject().put("baseUrl", "$baseUrl/media/${it.name}?lang=id").put("languageCode", "id")
                res.put("captions", JSONObject().put("playerCaptionsTracklistRenderer",
                    JSONObject().put("captionTracks", JSONArray().put(track))))
            }
        }
        send(ex, 200, "application/json", res.toString().toByteArray())
    }

    private fun media(ex: HttpExchange) {
        val f = file(ex.requestURI.path.removePrefix("/media/"))
        if (f == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, "application/octet-stream", f.readBytes())
    }

    // A plain file of the folder by name; nothing outside it.
    private fun file(name: String): File? =
        File(dir, name).takeIf { name.isNotBlank() && !name.contains('/') && !name.contains("..") && it.isFile }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
