/*
 * A leanback error screen whose retry button calls onRetry. onRetry does nothing until a caller
 * assigns it.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.View
import androidx.leanback.app.ErrorSupportFragment
import tv.vhx.R

/**
 * A full-screen load error with a retry button; built by showErrorFragment.
 */
class TvErrorFragment : ErrorSupportFragment() {
    var onRetry: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A message set before onCreate is kept; only a missing one gets the default text.
        if (message == null) message = getString(R.string.tv_error_message)
        buttonText = getString(R.string.tv_error_retry_button)
        buttonClickListener = View.OnClickListener { onRetry() }
    }
}
