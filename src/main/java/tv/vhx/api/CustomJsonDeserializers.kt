package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video

object CustomJsonDeserializers {

    /**
     * A page `{"count", "total", "_links": {"next": {"href"}}, "_embedded": {"items": [...]}}`.
     * The elements of an Item page are read as the kind their `item_type` names ("collection",
     * "purchase", "extra_file"; anything else is a video).
     */
    class ItemListPageDeserializer : JsonDeserializer<ItemListPage<*>> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ItemListPage<*> {
            val page = json.asJsonObject
            val elementType = (typeOfT as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Item::class.java
            val elements = page.objectOrNull("_embedded")?.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            val items = elements?.map { context.deserialize<Any>(it, if (elementType == Item::class.java) itemClass(it.asJsonObject) else elementType) }.orEmpty().toMutableList()
            return ItemListPage(
                page.intOrNull("count") ?: items.size,
                page.intOrNull("total") ?: items.size,
                page.objectOrNull("_links")?.objectOrNull("next")?.stringOrNull("href"),
                items
            )
        }

        private fun itemClass(element: JsonObject): Class<out Item> = when (element.stringOrNull("item_type")) {
            "collection" -> Collection::class.java
            "purchase" -> Purchase::class.java
            "extra_file" -> ExtraFile::class.java
            else -> Video::class.java
        }
    }
}

/** A tag is sent as a plain string or as `{"name"}`. */
class MetadataTagDeserializer : JsonDeserializer<Metadata.Tag> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
        Metadata.Tag(if (json.isJsonObject) json.asJsonObject.stringOrNull("name").orEmpty() else json.asString)
}

/** A genre is sent as a plain string (its name and keyword) or as `{"name", "keyword"}`. */
class MetadataGenreDeserializer : JsonDeserializer<Metadata.Genre> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Metadata.Genre {
        if (!json.isJsonObject) return Metadata.Genre(json.asString, json.asString)
        val name = json.asJsonObject.stringOrNull("name").orEmpty()
        return Metadata.Genre(name, json.asJsonObject.stringOrNull("keyword") ?: name)
    }
}

/** The constant of that name in any case; null when none matches. */
class CollectionTypeDeserializer : JsonDeserializer<CollectionType?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
        CollectionType.values().firstOrNull { it.name.equals(json.asString, true) }
}

/** The constant of that name in any case; DEFAULT when none matches. */
class ThumbnailTypeDeserializer : JsonDeserializer<ThumbnailType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
        ThumbnailType.values().firstOrNull { it.name.equals(json.asString, true) } ?: ThumbnailType.DEFAULT
}

private fun JsonObject.objectOrNull(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.stringOrNull(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.intOrNull(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asInt
