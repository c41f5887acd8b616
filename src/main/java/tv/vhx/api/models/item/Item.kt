package tv.vhx.api.models.item

import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail

/**
 * What the browse, search and detail screens show: a video, collection, purchase or extra file.
 */
interface Item {
    val id: Long
    val name: String?
    val description: String?
    val thumbnail: Thumbnail?
    val additionalImages: AdditionalImages?
    val createdAt: Date?
    val updatedAt: Date?
}
