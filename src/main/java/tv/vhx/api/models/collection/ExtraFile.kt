package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * A non-video extra of a collection (e.g. a PDF), opened from its URL.
 */
data class ExtraFile(
    override val id: Long = 0,
    override val name: String? = null,
    override val description: String? = null,
    override val thumbnail: Thumbnail? = null,
    @SerializedName("additional_images")
    override val additionalImages: AdditionalImages? = null,
    @SerializedName("created_at")
    override val createdAt: Date? = null,
    @SerializedName("updated_at")
    override val updatedAt: Date? = null,
    val url: String? = null
) : Item
