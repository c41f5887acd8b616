/*
 * Resolves theme colours and drawables for a Context; the placeholder reuses the attribute-colour
 * lookup on colorBackground.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object ThemeManager {

    /**
     * mutate gives this drawable its own state, so the tint does not reach other uses of the same
     * resource.
     */
    fun getTintedDrawable(context: Context, @DrawableRes resId: Int, @ColorInt color: Int): Drawable? =
        ContextCompat.getDrawable(context, resId)?.mutate()?.apply { setTint(color) }

    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // An attribute that points to a colour resource has a nonzero resourceId; an inline colour
        // has 0 and its value sits in data.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /**
     * The theme's background colour, shown while an image loads.
     */
    fun getPlaceholderDrawable(context: Context): Drawable =
        ColorDrawable(getAttributeColor(context, android.R.attr.colorBackground))
}
