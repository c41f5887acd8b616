package tv.vhx.api.models

import androidx.room.Embedded
import com.google.gson.annotations.SerializedName

/**
 * The same picture in other aspect ratios (square, vertical and the two wide takeover shapes).
 */
data class AdditionalImages(
    @Embedded(prefix = "aspect_ratio_1_1_")
    @SerializedName("aspect_ratio_1_1")
    var aspectRatio1by1: Thumbnail? = null,

    @Embedded(prefix = "aspect_ratio_2_3_")
    @SerializedName("aspect_ratio_2_3")
    var aspectRatio2by3: Thumbnail? = null,

    @Embedded(prefix = "aspect_ratio_16_6_")
    @SerializedName("aspect_ratio_16_6")
    var aspectRatio16by6: Thumbnail? = null,

    @Embedded(prefix = "aspect_ratio_16_14_")
    @SerializedName("aspect_ratio_16_14")
    var aspectRatio16by14: Thumbnail? = null
)
