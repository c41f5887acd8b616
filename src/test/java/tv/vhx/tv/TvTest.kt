package tv.vhx.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import com.google.gson.JsonObject
import kotlin.reflect.KClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.AppTest
import tv.vhx.api.models.item.Item
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity

/** TV screens hosted by TvHomeActivity against the API stand-in. */
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class TvTest : AppTest() {
    lateinit var home: TvHomeActivity

    fun launch(): TvHomeActivity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get().also { home = it }

    /** The fragment on top of the home stack. */
    val top: Fragment get() = home.supportFragmentManager.findFragmentById(android.R.id.content)!!

    /** Opens an item's details as TvItemDetailsFragment.newInstance would (ids of 0 are absent). */
    fun open(id: Long, type: KClass<*>, purchaseId: Long = 0, parentId: Long = 0) = TvItemDetailsFragment().also {
        it.arguments = bundleOf(
            TvItemDetailsFragment.ITEM_ID to id, TvItemDetailsFragment.ITEM_CLASS to type.java.canonicalName,
            TvItemDetailsFragment.PURCHASE_ID to purchaseId, TvItemDetailsFragment.PARENT_COLLECTION_ID to parentId
        )
        home.navigateToFragment(it)
        idle()
    }

    /** The overview row's action ids, slot by slot. */
    fun actions(d: TvItemDetailsFragment): List<Long> {
        val a = (d.adapter?.get(0) as? ItemDetailsOverviewRow)?.actionsAdapter ?: return emptyList()
        return (0 until a.size()).map { (a.get(it) as Action).id }
    }

    /** The cards of the first row below the overview, none before the details' adapter is set. */
    fun related(d: TvItemDetailsFragment) = d.adapter?.let { ids((it.get(1) as ListRow).adapter) }.orEmpty()

    fun ids(a: ObjectAdapter) = (0 until a.size()).map { (a.get(it) as? Item)?.id }

    fun click(d: TvItemDetailsFragment, actionId: Long) {
        d.onActionClicked(Action(actionId))
        idle()
    }

    fun back() {
        home.onBackPressed()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The first screen event sent for [view], waited for. */
    fun screenEvent(view: String): JsonObject {
        idleUntil { server.analyticsEvents.any { it["view"]?.asString == view } }
        return server.analyticsEvents.first { it["view"]?.asString == view }
    }

    fun JsonObject.long(key: String) = get(key)?.asLong

    /** The shown view whose text is [text] under [root]. */
    fun find(root: View, text: String): View? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
