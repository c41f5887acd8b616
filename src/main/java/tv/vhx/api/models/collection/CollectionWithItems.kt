/*
 * A collection together with one page of its items.
 */
package tv.vhx.api.models.collection

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

data class CollectionWithItems(val collection: Collection, val items: ItemListPage<Item>)
