package tv.vhx.extension

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.isLocked
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.details.TvItemDetailsViewModel

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}

fun Throwable?.isGeoBlockingException(): Boolean = this is TvItemDetailsViewModel.GeoBlockedContentException

/**
 * Shows a [TvErrorFragment] in [containerId], replacing any shown before; its retry button calls [onRetry].
 */
fun Fragment.showErrorFragment(
    @IdRes containerId: Int,
    setupErrorFragment: TvErrorFragment.() -> Unit = {},
    onRetry: () -> Unit
) {
    removeErrorFragment()
    val errorFragment = TvErrorFragment().apply {
        this.onRetry = onRetry
        setupErrorFragment()
    }
    childFragmentManager.beginTransaction().add(containerId, errorFragment).commitNowAllowingStateLoss()
}

fun Fragment.removeErrorFragment(onRemoved: (() -> Unit)? = null) {
    val errorFragments = childFragmentManager.fragments.filterIsInstance<TvErrorFragment>()
    if (errorFragments.isNotEmpty()) {
        childFragmentManager.beginTransaction().apply { errorFragments.forEach { remove(it) } }
            .commitNowAllowingStateLoss()
    }
    onRemoved?.invoke()
}

/**
 * Locked unless the user may watch it, or it is shown inside a purchase ([purchaseId]) the user has access to.
 */
fun Item.isLockedInside(purchaseId: Long?): Boolean =
    isLocked && !(purchaseId != null && VHXApplication.preferences.getPurchaseAccess(purchaseId))
