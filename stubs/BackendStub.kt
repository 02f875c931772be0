// Stand-in for the app's back-end servers, which are not to be had here: the offers API
// (GET /v1/offers), the message API (POST /v1/message/pushmessage) and MMS device registration
// (POST /v1/members/{memberKey}/devices). One HTTP server on localhost, that Environment.LOCAL
// points at; offers come from offers.json beside this file.
package com.dalverix.typerks.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object BackendStub {
    const val PORT = 8089
    private const val RESULTS_PER_PAGE = 2
    private const val EARTH_RADIUS_MILES = 3958.8

    /** A request that the app posted: its path, JSON body and Access-Token header. */
    class Post(val path: String, val body: JsonObject, val accessToken: String?)

    val posts = java.util.concurrent.CopyOnWriteArrayList<Post>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val offers = JsonParser.parseString(File("stubs/offers.json").readText()).asJsonArray
        server = HttpServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            createContext("/v1/offers") { answer(it, offersNear(offers, query(it))) }
            createContext("/v1/members/") { keep(it) }
            createContext("/v1/message/pushmessage") { keep(it) }
            start()
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }

    /** The offers whose store lies within "distance" miles of lat/lon, one page of them. */
    private fun offersNear(offers: JsonArray, query: Map<String, String>): JsonObject {
        val lat = query.getValue("lat").toDouble()
        val lon = query.getValue("lon").toDouble()
        val miles = query.getValue("distance").removeSuffix("mi").toDouble()
        val page = query["page"]?.toInt() ?: 1
        val near = offers.map { it.asJsonObject }.filter {
            val geolocation = it.getAsJsonObject("offer_store").getAsJsonObject("physical_location")
                .getAsJsonObject("geolocation")
            distanceMiles(lat, lon, geolocation["lat"].asDouble, geolocation["lon"].asDouble) <= miles
        }
        val totalPages = maxOf(1, (near.size + RESULTS_PER_PAGE - 1) / RESULTS_PER_PAGE)
        return JsonObject().apply {
            add("offers", JsonArray().apply {
                near.drop((page - 1) * RESULTS_PER_PAGE).take(RESULTS_PER_PAGE).forEach { add(it) }
            })
            add("info", JsonObject().apply {
                addProperty("current_page", page)
                addProperty("total_pages", totalPages)
                addProperty("total_results", near.size)
                addProperty("results_per_page", RESULTS_PER_PAGE)
            })
        }
    }

    private fun distanceMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_MILES * asin(sqrt(a))
    }

    private fun keep(exchange: HttpExchange) {
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        posts.add(Post(exchange.requestURI.path, body, exchange.requestHeaders.getFirst("Access-Token")))
        answer(exchange, JsonObject().apply { addProperty("status", "ok") })
    }

    private fun answer(exchange: HttpExchange, json: JsonObject) {
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
