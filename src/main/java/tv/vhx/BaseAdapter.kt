package tv.vhx

import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView adapter over loaded [elements] that more pages may follow (see [LoadPageOnScroll]). */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    @JvmField
    val elements: MutableList<T> = mutableListOf()

    /** True while more pages remain to be fetched. */
    abstract fun isStillLoading(): Boolean

    override fun getItemCount() = elements.size
}
