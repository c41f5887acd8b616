/*
 * Hands each new details adapter to the fragment and holds back the fragment's entrance transition
 * until the adapter first reports a data change and, when its actions-loaded flag is false, until
 * that flag turns true. TvItemDetailsAdapterObserver attaches a one-shot
 * TvItemDetailsAdapterDataObserver to the adapter before assigning it to the fragment.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import tv.vhx.EspressoIdlingResource
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter

internal class TvItemDetailsAdapterObserver(val fragment: TvItemDetailsFragment) : Observer<TvItemDetailsAdapter> {
    override fun onChanged(newAdapter: TvItemDetailsAdapter?) {
        newAdapter ?: return
        newAdapter.registerObserver(TvItemDetailsAdapterDataObserver(this, newAdapter, newAdapter.actionsLoadedLiveData))
        fragment.adapter = newAdapter
    }
}

internal class TvItemDetailsAdapterDataObserver(val outer : TvItemDetailsAdapterObserver, val newAdapter: TvItemDetailsAdapter, val actionsLoadedLiveData: MutableLiveData<Boolean>?) : ObjectAdapter.DataObserver() {
    override fun onChanged() {
        // Later changes (rows added while the actions load) find it gone.
        newAdapter.unregisterObserver(this)
        val onContentLoaded = {
            super.onChanged()
            outer.fragment.startEntranceTransition()

            val canRelease: Boolean = (outer.fragment.model.item.value is Collection)
                    || (outer.fragment.model.item.value is Purchase)
            if (canRelease) {
                EspressoIdlingResource.decrement()
            }
        }

        // If the actions are not loaded yet, wait until they are before starting the entrance transition.
        if (actionsLoadedLiveData?.value == false) {
            actionsLoadedLiveData.observe(outer.fragment.getViewLifecycleOwner(), Observer {
                // takeIf passes the handler only when the emitted value is true, so false
                // emissions are ignored. The observers are removed after the callback runs, so the
                // transition starts once.
                VHXApplication.uiHandler.takeIf { _ -> it }?.post {
                    onContentLoaded()
                    actionsLoadedLiveData.removeObservers(outer.fragment.getViewLifecycleOwner())
                }
            })
        } else {
            onContentLoaded()
        }
    }
}
