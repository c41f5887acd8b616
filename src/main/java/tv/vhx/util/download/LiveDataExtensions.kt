package tv.vhx.util.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Observes until the first value arrives, then stops observing.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, action: (T?) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T?) {
            removeObserver(this)
            action(value)
        }
    })
}
