/*
 * Builds the help screen in code, without a layout file. It shows a vertical column of linkified
 * text rows: one for the help URL and one for the support email.
 */
package tv.vhx.support

import android.os.Bundle
import android.text.util.Linkify
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.util.Branded

/** The help screen: the help centre address and the support email, as links. */
open class ZendeskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp converted to pixels, for example 32 px at density 2.0. Half of this pads each row
        // above and below.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            // Blank values are dropped, so an unset value adds no row. If both are blank, the
            // screen holds only padding.
            listOf(Branded.helpUrl, Branded.supportEmail).filter { it.isNotBlank() }.forEach {
                addView(TextView(context).apply {
                    autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES
                    text = it
                    setPadding(0, padding / 2, 0, padding / 2)
                })
            }
        })
    }
}
