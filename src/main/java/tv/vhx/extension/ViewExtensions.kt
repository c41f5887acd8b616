/*
 * View helpers. One inflates a layout against a parent, unattached by default. One is a lazy view
 * lookup that follows the fragment's current view. One changes some padding sides while keeping
 * the others.
 */
package tv.vhx.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/** Looks the view up in the fragment's current view; a new fragment view is looked up again. */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): Lazy<T?> = object : Lazy<T?> {
    private var root: View? = null
    private var found: T? = null

    override val value: T?
        get() {
            val current = view
            // The lookup is redone when the fragment's view has changed or the last lookup found
            // nothing. This way a view from a destroyed layout is not returned.
            if (current !== root || found == null) {
                root = current
                found = current?.findViewById(id)
            }
            return found
        }

    override fun isInitialized() = found != null
}

fun View.setPadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) =
    setPadding(left, top, right, bottom)
