/*
 * Dialog styled with TvItemDetailDialog that, on creation, inflates its layout and puts the given
 * text, possibly null, into its TextView.
 */
package tv.vhx.tv.details

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import tv.vhx.R

class TvItemDescriptionDialog(context: Context, val text: String?) : AppCompatDialog(context, R.style.TvItemDetailDialog) {
    init {
        setContentView(R.layout.tv_item_description_dialog)
        findViewById<TextView>(R.id.text)?.text = text
    }
}
