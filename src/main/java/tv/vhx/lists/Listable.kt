package tv.vhx.lists

/** A row of a user list or of the search results. */
sealed class Listable {
    data class Item(val item: tv.vhx.api.models.item.Item) : Listable()
}
