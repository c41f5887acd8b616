package tv.vhx.lists

import android.os.SystemClock
import android.view.View

/** A click listener that ignores clicks coming within [timeInterval] ms of the last handled one. */
abstract class AccessibleOnClickListener(private val timeInterval: Long) : View.OnClickListener {
    private var lastClickTime = -timeInterval

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < timeInterval) return
        lastClickTime = now
        handleClick(v)
    }

    abstract fun handleClick(v: View)
}
