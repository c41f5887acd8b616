/*
 * Read-only Item extensions that turn optional name, image and description fields into
 * display-ready values, usually falling back to an empty string. Thumbnails prefer the medium
 * size, lock state comes from PermissionManager, and free status depends on the concrete subtype.
 */
package tv.vhx.api.models.item

import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager
import tv.vhx.util.Device

val Item.nameOrEmpty: String
    get() = this.name ?: ""

val Item.listThumbnailOrBlank: String
    get() = thumbnail?.run { medium ?: small } ?: ""

val Item.squareThumbnailOrBlank: String
    get() = additionalImages?.aspectRatio1by1?.run { medium ?: small } ?: ""

val Item.verticalThumbnailOrBlank: String
    get() = additionalImages?.aspectRatio2by3?.run { medium ?: small } ?: ""

val Item.fullTakeoverThumbnail: String?
    get() = when(Device.type) {
        Device.Type.PHONE -> additionalImages?.aspectRatio16by14?.run { medium ?: small }
        Device.Type.TABLET -> additionalImages?.aspectRatio16by6?.run { medium ?: small }
        // TV prefers the large size, and every device type yields null when no matching image
        // exists.
        Device.Type.TV -> additionalImages?.aspectRatio16by6?.run { large ?: medium }
    }

val Item.isLocked: Boolean
    get() = !PermissionManager.hasPermission(this)

val Item.isFree: Boolean
    get() = when (this) {
        is Collection -> hasFreeVideos
        is Video -> this.isFree()
        else -> false
    }

/**
 * Strips every tag, so "<p>Hi</p>" becomes "Hi".
 */
val Item.descriptionPlainText: String
    get() = this.description?.replace("<[^>]+>".toRegex(), "") ?: ""

/**
 * Keeps only anchor tags, wraps bare http and www URLs not directly after a closing bracket in
 * links, with trailing punctuation left outside, then turns line breaks into <br />.
 */
val Item.descriptionHtml: String
    get() = this.description
        ?.replace("<(?!/?a(?=>|\\s.*>))/?.*?>".toRegex(), "")
        ?.replace("(^|[^>])(\\bhttp[^\\s]+[^ .,:;\"'`\\r\\n\\t\\)\\]\\}<])".toRegex(), "$1<a href=\"$2\">$2</a>")
        ?.replace("(^|[^>/])(\\bwww[^\\s]+[^ .,:;\"'`\\r\\n\\t\\)\\]\\}<])".toRegex(), "$1<a href=\"http://$2\">$2</a>")
        ?.replace("\r?\n".toRegex(), "<br />")
        ?: ""
