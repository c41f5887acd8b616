/*
 * Builds a frameless full-screen dialog whose title and description come from its arguments
 * bundle, set in newInstance, while the close callback and the confirm label are plain fields set
 * afterwards. Confirming and cancelling both end in the same callback.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * A full-screen title and message with one confirm button. Confirming or pressing back dismisses it.
 */
class TvFullScreenDialog : DialogFragment() {

    /**
     * Null by default, so closing then only dismisses.
     */
    private var onDismissListener: (() -> Unit)? = null
    @StringRes
    private var confirmTextRes = R.string.general_ok_button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the dialog's own frame and title, so the inflated layout fills the
        // themed window.
        setStyle(STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tv_full_screen_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.dialogTitle).text = requireArguments().getString(ARG_TITLE)
        view.findViewById<TextView>(R.id.dialogDescription).text = requireArguments().getString(ARG_DESCRIPTION)
        view.findViewById<Button>(R.id.dialogConfirmButton).apply {
            setText(confirmTextRes)
            setOnClickListener {
                // Dismissing does not trigger onCancel, so the callback runs once per close, after
                // the dismiss has started.
                dismiss()
                onDismissListener?.invoke()
            }
            // Focus starts on the button, so the D-pad's select confirms straight away.
            requestFocus()
        }
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    /** Call before [show]. */
    fun setupConfirmButton(@StringRes textRes: Int) {
        confirmTextRes = textRes
    }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvFullScreenDialog::class.java.name)

    /** Back cancels the dialog. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        private const val ARG_TITLE = "TvFullScreenDialog.title"
        private const val ARG_DESCRIPTION = "TvFullScreenDialog.description"

        /**
         * The title and description are read back with requireArguments in onViewCreated.
         */
        fun newInstance(title: String, description: String) = TvFullScreenDialog().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_DESCRIPTION to description)
        }
    }
}
