// Stand-in for the platform's REST API, which can't be had here: an in-process HTTP server on 127.0.0.1 serving
// stubs/server/api-data.json to the app in tests and StartApp. Tokens, watchlists, purchase access and the analytics
// events it receives live in memory; tests read and set them through the public members below.
package tv.vhx.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import javax.imageio.ImageIO
import tv.vhx.TestApplication

class ApiServer private constructor(dataFile: File) {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}"

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val siteId = data["site_id"].asLong
    private val product = data["product"].asJsonObject
    private val collections = byId("collections")
    private val videos = byId("videos")
    private val purchases = byId("purchases")
    private val users = byId("users")

    private class Token(val access: String, val refresh: String?, val userId: Long?)

    private val tokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private var issued = 0
    private var sessions = 0
    private val granted = mutableSetOf<Long>()
    private val watchlists = mutableMapOf<Long, MutableList<Long>>()

    /** The bodies POSTed to /analytics, in arrival order. */
    val analyticsEvents: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** Comment ids reported through POST /comments/{id}/report. */
    val reportedComments: MutableList<Long> = Collections.synchronizedList(mutableListOf())

    /** Sent as X-Ads-Enabled (1/0) with every /files answer. */
    @Volatile
    var adsEnabled = false

    /** While true, POST /analytics answers 503 (the service is down). */
    @Volatile
    var analyticsDown = false

    init {
        reset()
        http.createContext("/") { handle(it) }
        http.start()
    }

    /** Back to the data file's state: no tokens, no access granted, the users' watchlists, no events. */
    @Synchronized
    fun reset() {
        tokens.clear()
        refreshTokens.clear()
        granted.clear()
        watchlists.clear()
        users.forEach { (id, user) -> watchlists[id] = user.ids("watchlist").toMutableList() }
        analyticsEvents.clear()
        reportedComments.clear()
        adsEnabled = false
        analyticsDown = false
    }

    /** Grants or withdraws the customer's access to a product: the subscription product or a purchase/rental. */
    @Synchronized
    fun setAccess(productId: Long, hasAccess: Boolean) {
        if (hasAccess) granted.add(productId) else granted.remove(productId)
    }

    /** The ids of the items on a user's watchlist, newest first. */
    @Synchronized
    fun watchlist(userId: Long): List<Long> = watchlists[userId].orEmpty().toList()

    /** Issues a token as the token endpoint does: a user token (with a refresh token) or, for null, a public one. */
    @Synchronized
    fun issueToken(userId: Long?): JsonObject {
        val n = ++issued
        val token = Token("access-$n", userId?.let { "refresh-$n" }, userId)
        tokens[token.access] = token
        token.refresh?.let { refreshTokens[it] = token }
        return JsonObject().apply {
            addProperty("access_token", token.access)
            addProperty("token_type", "bearer")
            addProperty("expires_in", 7200)
            token.refresh?.let { addProperty("refresh_token", it) }
            addProperty("scope", if (userId == null) "public" else "user")
            addProperty("created_at", System.currentTimeMillis() / 1000)
        }
    }

    /** Makes every access token issued so far invalid (as if expired); refresh tokens stay valid. */
    @Synchronized
    fun revokeAccessTokens() = tokens.clear()

    fun stop() = http.stop(0)

    private class Reply(val code: Int, val body: ByteArray?, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, e.toString())
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.body != null) exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body == null) -1 else reply.body.size.toLong())
        exchange.responseBody.use { out -> reply.body?.let { out.write(it) } }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val q = query(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val segments = path.split("/").drop(1)
        val ids = segments.mapNotNull { it.toLongOrNull() }
        // "GET videos/#/files": the method and the path with its numeric segments as '#'
        val key = ex.requestMethod + " " + segments.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }

        when (key) {
            "POST oauth/token" -> return token(JsonParser.parseString(body).asJsonObject)
            "POST login" -> return login(body)
            // A collection's blurred picture: a plain square.
            "GET images/#" -> return Reply(200, ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray(), "image/png")
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return error(401, "invalid_token")
        val user = token.userId
        if (key.startsWith("GET sites/#/")) {
            if (ids[0] != siteId) return error(404, "no such site")
            if (key.startsWith("GET sites/#/users/#/") && ids[1] != user) return error(403, "not this user")
        }

        return when (key) {
            "GET browse" -> page(ex, q, data.ids("browse").map { collectionJson(collections.getValue(it)) })
            "GET collections" -> page(ex, q, collections.values.filter { it.matches(q["query"]) }.map { collectionJson(it) })
            "GET collections/#" -> collections[ids[0]]?.let { ok(collectionJson(it)) } ?: notFound()
            "GET collections/#/items" -> collections[ids[0]]?.let { page(ex, q, children(it, user, q["extras"] != "false")) } ?: notFound()
            "GET collections/#/watching" -> collections[ids[0]]?.let { c ->
                val inCollection = videoIds(c)
                page(ex, q, watching(user).filter { it in inCollection }.map { videoJson(videos.getValue(it), user) })
            } ?: notFound()
            "GET videos" -> page(ex, q, videos.values.filter { if (q["metadata_search"] == "1") it.hasMetadata(q) else it.matches(q["query"]) }
                .map { videoJson(it, user) })
            "GET videos/#" -> videos[ids[0]]?.let { if (it.bool("geo_blocked")) error(403, "geo_blocked") else ok(videoJson(it, user)) } ?: notFound()
            "GET videos/#/up_next" -> videos[ids[0]]?.let {
                val collection = q["collection"]?.toLongOrNull()?.let { id -> collections[id] } ?: canonical(ids[0])
                val order = collection?.ids("videos").orEmpty()
                ok(JsonArray().apply { order.dropWhile { it != ids[0] }.drop(1).forEach { add(videoJson(videos.getValue(it), user)) } })
            } ?: notFound()
            "GET videos/#/files" -> videos[ids[0]]?.let { files(it, user) } ?: notFound()
            "GET media/#/hd", "GET media/#/sd" -> videos[ids[0]]?.let { video ->
                if (!canWatch(user, ids[0])) error(403, "no access")
                else Reply(200, ByteArray(fileSize(video, segments[2])), "video/mp4")
            } ?: notFound()
            "GET subtitles/#" -> videos.values.firstOrNull { v -> v.arr("subtitles").any { it.asJsonObject.id == ids[0] } }
                ?.let { Reply(200, "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\n${it.str("name")}\n".toByteArray(), "text/vtt") } ?: notFound()
            "GET extras/#" -> collections.values.flatMap { it.arr("extra_files") }.map { it.asJsonObject }.firstOrNull { it.id == ids[0] }
                ?.let { Reply(200, it.str("description").orEmpty().toByteArray(), "text/plain") } ?: notFound()
            "GET me/watchlist" -> page(ex, q, user?.let { watchlists[it] }.orEmpty().mapNotNull { itemJson(it, user) })
            "PUT me/watchlist" -> changeWatchlist(user, JsonParser.parseString(body).asJsonObject.let { it.str("video") ?: it.str("collection") }, true)
            "DELETE me/watchlist" -> changeWatchlist(user, q["video"] ?: q["collection"], false)
            "GET me/watching" -> page(ex, q, watching(user).map { videoJson(videos.getValue(it), user) })
            "GET sites/#/users/#/products" -> {
                val types = q["purchase_type"]?.split(",")
                page(ex, q, purchases.values.filter { owns(user, it.id) && (types == null || it.str("purchase_type") in types) }.map { purchaseJson(it) })
            }
            "GET sites/#/users/#/customer" -> ok(customerJson(users.getValue(ids[1])))
            "GET sites/#/products/#/items" -> purchases[ids[1]]?.let { page(ex, q, children(it, user, false)) } ?: notFound()
            "GET sites/#/products/#/stores/google/access", "GET sites/#/products/#/stores/amazon/access" ->
                if (ids[1] != product.id && ids[1] !in purchases) notFound()
                else ok(JsonObject().apply {
                    addProperty("has_access", owns(user, ids[1]))
                    purchases[ids[1]]?.get("skus")?.let { add("purchase_skus", it) }
                })
            "POST analytics" -> if (analyticsDown) error(503, "unavailable") else {
                analyticsEvents.add(JsonParser.parseString(body).asJsonObject)
                ok(JsonObject())
            }
            "POST comments/#/report" -> {
                reportedComments.add(ids[0])
                Reply(204, null)
            }
            else -> notFound()
        }
    }

    // Tokens and sign-in

    private fun token(request: JsonObject): Reply = when (request.str("grant_type")) {
        "client_credentials" -> {
            val secret = request.str("client_id")?.let { data["clients"].asJsonObject.str(it) }
            if (secret != null && secret == request.str("client_secret")) ok(issueToken(null)) else error(401, "invalid_client")
        }
        // A refresh token works once: it and its access token are replaced by the new pair.
        "refresh_token" -> refreshTokens.remove(request.str("refresh_token"))?.let { old ->
            tokens.remove(old.access)
            ok(issueToken(old.userId))
        } ?: error(400, "invalid_grant")
        else -> error(400, "unsupported_grant_type")
    }

    private fun login(body: String): Reply {
        val form = if (body.trimStart().startsWith("{")) JsonParser.parseString(body).asJsonObject.let { o -> o.keySet().associateWith { o.str(it) } }
        else query(body)
        val user = users.values.firstOrNull { it.str("email").equals(form["email"], true) && it.str("password") == form["password"] }
            ?: return error(401, "invalid_credentials")
        return ok(JsonObject().apply {
            add("user", strip(user, "password", "watchlist", "watching").apply { add("thumbnail", JsonObject()) })
            add("token", issueToken(user.id))
        })
    }

    // Access

    private fun owns(user: Long?, productId: Long) = user != null && productId in granted

    private fun canWatch(user: Long?, videoId: Long) = videos.getValue(videoId).bool("is_free") || owns(user, product.id) ||
        purchases.values.any { owns(user, it.id) && videoId in videoIds(it) }

    // Watchlist and progress

    private fun changeWatchlist(user: Long?, href: String?, add: Boolean): Reply {
        val list = user?.let { watchlists[it] } ?: return error(403, "sign in first")
        val id = href?.substringAfterLast('/')?.toLongOrNull() ?: return error(400, "video or collection expected")
        if (itemJson(id, user) == null) return notFound()
        list.remove(id)
        if (add) list.add(0, id)
        return Reply(204, null)
    }

    private fun watchingEntries(user: Long?) = (user?.let { users[it] }?.arr("watching") ?: JsonArray()).map { it.asJsonObject }

    /** The ids of the videos the user has progress on, latest first. */
    private fun watching(user: Long?) = watchingEntries(user).sortedByDescending { it["timestamp"].asLong }.map { it["video"].asLong }

    // JSON in the app's shapes

    private fun collectionJson(c: JsonObject): JsonObject {
        val self = "$baseUrl/collections/${c.id}"
        return strip(c, "collections", "videos", "extra_files").apply {
            addProperty("item_type", "collection")
            add("thumbnail", JsonObject().apply { addProperty("blurred", "$baseUrl/images/${c.id}") })
            addProperty("items_count", c.ids("collections").size + c.ids("videos").size + c.arr("extra_files").size())
            addProperty("videos_count", c.ids("videos").size)
            addProperty("seasons_count", c.ids("collections").count { collections[it]?.str("type") == "season" })
            addProperty("files_count", c.arr("extra_files").size())
            addProperty("has_free_videos", videoIds(c).any { videos.getValue(it).bool("is_free") })
            add("_links", links("self" to self, "items" to "$self/items", "collection_page" to "$baseUrl/${c.str("slug")}"))
        }
    }

    private fun videoJson(v: JsonObject, user: Long?): JsonObject {
        val self = "$baseUrl/videos/${v.id}"
        return strip(v, "subtitles").apply {
            addProperty("item_type", "video")
            add("_links", links("self" to self, "files" to "$self/files"))
            add("tracks", JsonObject().apply {
                add("subtitles", JsonArray().apply {
                    v.arr("subtitles").forEach { add(it.deepCopy().asJsonObject.apply { addProperty("url", "$baseUrl/subtitles/${this.id}") }) }
                })
            })
            canonical(v.id)?.let { c ->
                add("canonical_collection", JsonObject().apply {
                    addProperty("id", c.id)
                    addProperty("name", c.str("name"))
                    addProperty("href", "$baseUrl/collections/${c.id}")
                    collections.values.firstOrNull { c.id in it.ids("collections") }?.let { add("parent", collectionJson(it)) }
                })
            }
            watchingEntries(user).firstOrNull { it["video"].asLong == v.id }?.let { entry ->
                add("play_state", JsonObject().apply {
                    addProperty("seconds", entry["seconds"].asLong)
                    addProperty("duration", v["duration"].asJsonObject["seconds"].asLong)
                    addProperty("timestamp", entry["timestamp"].asLong)
                })
            }
        }
    }

    private fun purchaseJson(p: JsonObject) = strip(p, "collections", "videos", "skus").apply {
        addProperty("item_type", "purchase")
        addProperty("items_count", p.ids("collections").size + p.ids("videos").size)
    }

    private fun extraJson(e: JsonObject) = e.deepCopy().apply {
        addProperty("item_type", "extra_file")
        addProperty("url", "$baseUrl/extras/${e.id}")
    }

    private fun customerJson(u: JsonObject) = strip(u, "password", "watchlist", "watching").apply {
        add("thumbnail", JsonObject())
        val subscribed = JsonArray()
        if (owns(u.id, product.id)) subscribed.add(product.deepCopy().apply { add("_links", links("site" to "$baseUrl/sites/$siteId")) })
        add("_embedded", JsonObject().apply { add("products", subscribed) })
    }

    private fun itemJson(id: Long, user: Long?): JsonObject? = videos[id]?.let { videoJson(it, user) } ?: collections[id]?.let { collectionJson(it) }

    /** A collection's (or purchase's) items: its collections, its videos, then its extra files. */
    private fun children(c: JsonObject, user: Long?, extras: Boolean): List<JsonElement> =
        c.ids("collections").map { collectionJson(collections.getValue(it)) } + c.ids("videos").map { videoJson(videos.getValue(it), user) } +
            (if (extras) c.arr("extra_files").map { extraJson(it.asJsonObject) } else emptyList())

    private fun files(v: JsonObject, user: Long?): Reply {
        if (!canWatch(user, v.id)) return error(403, "no access")
        val files = JsonArray()
        listOf("hd", "sd").forEach { quality ->
            files.add(JsonObject().apply {
                addProperty("quality", quality)
                addProperty("format", "mp4")
                addProperty("url", "$baseUrl/media/${v.id}/$quality")
                addProperty("size", fileSize(v, quality))
            })
        }
        val headers = mapOf("X-Authorization-Token" to "session-${++sessions}", "X-Ads-Enabled" to if (adsEnabled) "1" else "0")
        return Reply(200, files.toString().toByteArray(), headers = headers)
    }

    /** 100 bytes per second of the video in hd, 50 in sd. */
    private fun fileSize(v: JsonObject, quality: String) = v["duration"].asJsonObject["seconds"].asInt * if (quality == "hd") 100 else 50

    /** The collection that first lists the video in the data file. */
    private fun canonical(videoId: Long) = collections.values.firstOrNull { videoId in it.ids("videos") }

    private fun videoIds(c: JsonObject): Set<Long> = (c.ids("videos") + c.ids("collections").flatMap { videoIds(collections.getValue(it)) }).toSet()

    private fun JsonObject.matches(query: String?) = listOf("name", "description").any { str(it)?.contains(query.orEmpty(), true) == true }

    /** Every given filter matches: casts by actor, crew by name, genres by keyword (or name), tags by name. */
    private fun JsonObject.hasMetadata(q: Map<String, String>) =
        listOf("casts" to meta("cast", "actor"), "crew" to meta("crew", "name"), "genres" to meta("genres", "keyword"), "tags" to meta("tags", "name"))
            .all { (param, values) -> q[param].let { wanted -> wanted == null || values.any { it.equals(wanted, true) } } }

    private fun JsonObject.meta(field: String, key: String) =
        arr(field).map { if (it.isJsonObject) it.asJsonObject.let { o -> (o.str(key) ?: o.str("name")).orEmpty() } else it.asString }

    /** A page of [all] by `page` and `per_page` (first occurrence counts), with `_links.next` while more follow. */
    private fun page(ex: HttpExchange, q: Map<String, String>, all: List<JsonElement>): Reply {
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = q["per_page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 50
        val items = all.drop((page - 1) * size).take(size)
        val links = JsonObject()
        if (page * size < all.size) {
            val rest = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() && !it.startsWith("page=") }
            links.add("next", JsonObject().apply { addProperty("href", "$baseUrl${ex.requestURI.rawPath}?" + (rest + "page=${page + 1}").joinToString("&")) })
        }
        return ok(JsonObject().apply {
            addProperty("count", items.size)
            addProperty("total", all.size)
            add("_links", links)
            add("_embedded", JsonObject().apply { add("items", JsonArray().apply { items.forEach { add(it) } }) })
        })
    }

    private fun links(vararg hrefs: Pair<String, String>) = JsonObject().apply {
        hrefs.forEach { (name, href) -> add(name, JsonObject().apply { addProperty("href", href) }) }
    }

    private fun query(raw: String?): Map<String, String> = LinkedHashMap<String, String>().apply {
        raw?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            putIfAbsent(URLDecoder.decode(it.substringBefore("="), "UTF-8"), URLDecoder.decode(it.substringAfter("=", ""), "UTF-8"))
        }
    }

    private fun ok(json: JsonElement) = Reply(200, json.toString().toByteArray())

    private fun error(code: Int, message: String) = Reply(code, JsonObject().apply { addProperty("error", message) }.toString().toByteArray())

    private fun notFound() = error(404, "not found")

    private fun byId(name: String) = data.arr(name).associate { it.asJsonObject.id to it.asJsonObject }

    private fun strip(o: JsonObject, vararg keys: String) = o.deepCopy().apply { keys.forEach { remove(it) } }

    private val JsonObject.id get() = get("id").asLong
    private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    private fun JsonObject.ids(key: String) = arr(key).map { it.asLong }
    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.bool(key: String) = get(key)?.asBoolean == true

    companion object {
        /**
         * Starts a server on a free port over the data file (the project's stubs/server/api-data.json by default) and
         * makes it the base URL the TestApplication gives the app.
         */
        fun start(dataFile: File = File(System.getProperty("basedir") ?: ".", "stubs/server/api-data.json")): ApiServer =
            ApiServer(dataFile).also { TestApplication.baseUrl = it.baseUrl }

        /** One server for a test JVM (per Robolectric sandbox), started on first use. */
        val shared: ApiServer by lazy { start() }
    }
}
