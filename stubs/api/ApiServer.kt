/*
 * Stand-in for the app's API server, which cannot be had here. On 127.0.0.1 (a free port unless
 * one is given) it serves GET …/index from its data file with current_time from the clock (with
 * an eight-digit fraction of a second), and computes GET …/history?postId=&interval= from the
 * readings in that file: each element of the post with its readings inside the interval's window
 * counted back from now (0 day, 1 week, 2 month, anything else year). An unknown post answers 404.
 */
package ru.galmerex.galmerex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ApiServer(dataFile: File = File("stubs/api/data.json"), port: Int = 0) : Closeable {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        server.createContext("/api/v1/index") { respond(it, index()) }
        server.createContext("/api/v1/history") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate {
                it.substringBefore("=") to it.substringAfter("=")
            }
            val interval = query["interval"]?.toIntOrNull()
            val readings = query["postId"]?.let { data.getAsJsonObject("readings").getAsJsonArray(it) }
            if (readings == null || interval == null) respond(exchange, null) else respond(exchange, history(readings, interval))
        }
        server.start()
    }

    private fun index(): JsonObject {
        val index = data.deepCopy()
        index.remove("readings")
        index.addProperty("current_time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'00000'Z", Locale.US).format(Date()))
        return index
    }

    /** Readings are [hours before now, value] pairs; items come oldest first. */
    private fun history(readings: JsonArray, interval: Int): JsonArray {
        val windowHours = when (interval) {
            0 -> 24
            1 -> 7 * 24
            2 -> 30 * 24
            else -> 365 * 24
        }
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val elements = JsonArray()
        for (reading in readings) {
            val element = reading.asJsonObject.deepCopy()
            val items = JsonArray()
            for (pair in element.remove("values").asJsonArray.map { it.asJsonArray }.sortedByDescending { it[0].asDouble }) {
                val hoursAgo = pair[0].asDouble
                if (hoursAgo >= windowHours) continue
                val item = JsonObject()
                item.addProperty("captured_at", format.format(Date(now - (hoursAgo * 3_600_000).toLong())))
                item.add("value", pair[1])
                items.add(item)
            }
            element.add("items", items)
            elements.add(element)
        }
        return elements
    }

    private fun respond(exchange: HttpExchange, body: Any?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
