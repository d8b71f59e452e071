// Stand-in for the Calendarific web API (calendarific.com/api/v2), which no run may call: a small
// HTTP server (the JDK's com.sun.net.httpserver) on the loopback address answering GET countries,
// languages and holidays in the JSON shape of data/network/models, from the class path resource
// calendarific/data.json (stubs/calendarific/data.json): a few countries, languages and
// fixed-date holidays, each holiday dated in the year asked. An empty or missing api_key is answered
// with HTTP 401 and the API's error shape.
//
// Host use: CalendarificStubServer.start() (returns the port; start(port) for a fixed one), then
// System.setProperty("calendarific.base_url", CalendarificStubServer.baseUrl) before the app builds
// its CalendarificNetworkRepository; CalendarificStubServer.stop() at the end.
package space.prireria.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.LocalDate
import java.util.UUID

object CalendarificStubServer {

    private const val DATA_RESOURCE = "calendarific/data.json"
    private const val BASE_PATH = "/api/v2/"

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    /**
     * The base URL the app's CalendarificNetworkRepository should use while the server runs.
     */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "Server not started" }.address.port}$BASE_PATH"

    @Synchronized
    @JvmStatic
    @JvmOverloads
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        val data = loadData()
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        created.createContext("/") { exchange ->
            try {
                handle(exchange, data)
            } catch (e: Exception) {
                respond(exchange, 500, error(500, "server error", e.toString()))
            } finally {
                exchange.close()
            }
        }
        created.start()
        server = created
        return created.address.port
    }

    @Synchronized
    @JvmStatic
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun loadData(): JsonObject {
        val stream = CalendarificStubServer::class.java.classLoader?.getResourceAsStream(DATA_RESOURCE)
            ?: error("No $DATA_RESOURCE on the class path")
        return stream.bufferedReader(Charsets.UTF_8).use { JsonParser().parse(it).asJsonObject }
    }

    private fun handle(exchange: HttpExchange, data: JsonObject) {
        if (exchange.requestMethod != "GET") {
            respond(exchange, 405, error(405, "method not allowed", "Only GET is supported."))
            return
        }
        val query = parseQuery(exchange.requestURI.rawQuery)
        val endpoint = exchange.requestURI.path.trimEnd('/').substringAfterLast('/')
        if (endpoint !in setOf("countries", "languages", "holidays")) {
            respond(exchange, 404, error(404, "not found", "Unknown endpoint."))
            return
        }
        if (query["api_key"].isNullOrBlank()) {
            respond(exchange, 401, error(401, "auth failed", "Missing or invalid api credentials."))
            return
        }
        val response = when (endpoint) {
            "countries" -> countries(data)
            "languages" -> JsonObject().apply { add("languages", data.getAsJsonArray("languages").deepCopy()) }
            else -> holidays(data, query) ?: run {
                respond(exchange, 400, error(400, "invalid parameters", "Parameters country and year are required; year must be a number."))
                return
            }
        }
        response.addProperty("url", exchange.requestURI.path)
        respond(exchange, 200, JsonObject().apply {
            add("meta", JsonObject().apply { addProperty("code", 200) })
            add("response", response)
        })
    }

    private fun countries(data: JsonObject): JsonObject {
        val items = JsonArray()
        data.getAsJsonArray("countries").map { it.asJsonObject }.forEach { country ->
            val code = country.get("code").asString
            items.add(JsonObject().apply {
                addProperty("country_name", country.get("name").asString)
                addProperty("iso-3166", code)
                addProperty("total_holidays", country.getAsJsonArray("holidays").size())
                addProperty("supported_languages", country.getAsJsonArray("languages").size())
                addProperty("uuid", uuid("country:$code"))
            })
        }
        return JsonObject().apply { add("countries", items) }
    }

    /**
     * The country's holidays dated in the asked year, named in the asked language when the data has
     * it (English otherwise); an unknown country has none. Null when country or year is missing.
     */
    private fun holidays(data: JsonObject, query: Map<String, String>): JsonObject? {
        // Only the country, year, language and uuid parameters are read here. The Calendarific API
        // also accepts month, day and type filters, but this stub ignores them and always returns
        // every stored holiday of the country.
        val countryCode = query["country"]?.takeIf { it.isNotBlank() } ?: return null
        val year = query["year"]?.toIntOrNull() ?: return null
        val language = query["language"]?.takeIf { it.isNotBlank() } ?: "en"
        val withUuid = query["uuid"] == "true"
        val country = data.getAsJsonArray("countries").map { it.asJsonObject }
            .firstOrNull { it.get("code").asString.equals(countryCode, ignoreCase = true) }
        val items = JsonArray()
        country?.getAsJsonArray("holidays")?.map { it.asJsonObject }?.forEach { holiday ->
            val date = try {
                LocalDate.of(year, holiday.get("month").asInt, holiday.get("day").asInt)
            } catch (e: DateTimeException) {
                return@forEach // e.g. 29 February in a common year
            }
            val name = localized(holiday.getAsJsonObject("name"), language)
            items.add(JsonObject().apply {
                addProperty("name", name)
                addProperty("description", localized(holiday.getAsJsonObject("description"), language))
                add("country", JsonObject().apply {
                    addProperty("id", country.get("code").asString.lowercase())
                    addProperty("name", country.get("name").asString)
                })
                add("date", JsonObject().apply {
                    addProperty("iso", date.toString())
                    add("datetime", JsonObject().apply {
                        addProperty("year", date.year)
                        addProperty("month", date.monthValue)
                        addProperty("day", date.dayOfMonth)
                    })
                })
                add("type", holiday.getAsJsonArray("type").deepCopy())
                addProperty("locations", "All")
                addProperty("states", "All")
                if (withUuid) {
                    addProperty("uuid", uuid("holiday:${country.get("code").asString}:$date:$name"))
                }
            })
        }
        return JsonObject().apply { add("holidays", items) }
    }

    private fun localized(texts: JsonObject?, language: String): String? =
        (texts?.get(language) ?: texts?.get("en"))?.asString

    private fun uuid(seed: String): String = UUID.nameUUIDFromBytes(seed.toByteArray()).toString().replace("-", "")

    private fun error(code: Int, type: String, detail: String): JsonObject = JsonObject().apply {
        add("meta", JsonObject().apply {
            addProperty("code", code)
            addProperty("error_type", type)
            addProperty("error_detail", detail)
        })
        add("response", JsonArray())
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = if (pair.contains('=')) URLDecoder.decode(pair.substringAfter('='), "UTF-8") else ""
            key to value
        }

    private fun respond(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
