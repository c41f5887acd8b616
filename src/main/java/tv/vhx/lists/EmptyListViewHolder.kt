/*
 * Fills an empty-list row with a theme-tinted icon, a title, a primary button and a sign-in
 * button. The primary button's label and click action follow login, brand and pending-purchase
 * state, and the sign-in button shows only to logged-out users. Each click listener keeps the bind
 * arguments so it can re-run bind with the same inputs. Clicks reach the host only through
 * ActionListener; the sign-in path first resets stored subscription flags.
 */
package tv.vhx.lists

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

class EmptyListViewHolder constructor(view: View, private val actionListener: ActionListener) : RecyclerView.ViewHolder(view) {

    /**
     * Implemented by the host; all three click listeners report through these two callbacks, and
     * both the subscribe and sign-in buttons end in onSignUpBtnClicked.
     */
    interface ActionListener {
        fun onExploreBtnClicked()
        fun onSignUpBtnClicked()
    }

    /**
     * Every call resets visibility, labels and listeners rather than keeping a previous state.
     * isSubscriber only decides whether the primary button shows.
     */
    fun bind(@DrawableRes iconRes: Int, @StringRes titleRes: Int, isSubscriber: Boolean) {
        val sessionStorage = VHXApplication.preferences
        val loggedIn = sessionStorage.isLoggedIn()

        itemView.apply {
            val emptyIcon = findViewById<ImageView>(R.id.empty_icon)
            val context = emptyIcon.context
            emptyIcon.setImageDrawable(
                    ThemeManager.getTintedDrawable(
                            context,
                            iconRes,
                            ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
                    )
            )

            findViewById<TextView>(R.id.title_text).setText(titleRes)

            findViewById<TextView>(R.id.start_exploring_button).apply {
                visibility = if (isSubscriber) View.GONE else View.VISIBLE
                // The first matching case wins. For example, a logged-in user on a non-free brand
                // who has pending purchase data and a free trial gets the resume-registration
                // label, not the free-trial one.
                val textRes = when {
                    !loggedIn -> R.string.library_empty_state_explore_button
                    Branded.isFree -> R.string.subscription_start_create_account_button_avod
                    sessionStorage.pendingSubscriptionPurchaseData != null -> R.string.subscription_resume_registration_button
                    Branded.freeTrial -> R.string.subscription_create_account_button_free_trial
                    else -> R.string.subscription_subscribe_button
                }
                text = resources.getString(textRes)

                // The label also picks the action: only the explore label, used when logged out,
                // gets the explore listener; every other label signs up.
                if (textRes == R.string.library_empty_state_explore_button) {
                    // Each listener gets a 1000 ms interval (one second in milliseconds) for
                    // AccessibleOnClickListener.
                    setOnClickListener(ExploreClickListener(TimeUnit.SECONDS.toMillis(1), loggedIn, this@EmptyListViewHolder, iconRes, titleRes, isSubscriber))
                } else {
                    setOnClickListener(SubscribeClickListener(TimeUnit.SECONDS.toMillis(1), loggedIn, this@EmptyListViewHolder, iconRes, titleRes, isSubscriber))
                }
            }

            findViewById<TextView>(R.id.sign_in_no_items_button).apply {
                text = if (Branded.disableSignUp) {
                    resources.getString(R.string.library_empty_state_sign_in_text_sign_in_only)
                } else {
                    resources.getString(R.string.library_empty_state_sign_in_text)
                }

                visibility = if (loggedIn) View.GONE else View.VISIBLE

                setOnClickListener(SignInClickListener(TimeUnit.SECONDS.toMillis(1), loggedIn, this@EmptyListViewHolder, iconRes, titleRes, isSubscriber))
            }
        }
    }

    /**
     * If the user was logged out at bind time, this hands off to the host's explore action.
     * Otherwise it re-runs bind on its holder with the saved icon, title and subscriber flag.
     */
    private class ExploreClickListener(
            timeInterval: Long,
            private val isLoggedIn: Boolean,
            private val viewHolder: EmptyListViewHolder,
            @DrawableRes private val iconRes: Int,
            @StringRes private val titleRes: Int,
            private val isSubscribed: Boolean
    ) : AccessibleOnClickListener(timeInterval) {

        override fun handleClick(v: View) {
            if (!isLoggedIn) {
                viewHolder.actionListener.onExploreBtnClicked()
                return
            }

            viewHolder.bind(iconRes, titleRes, isSubscribed)
        }
    }

    private class SubscribeClickListener(
            timeInterval: Long,
            private val isLoggedIn: Boolean,
            private val viewHolder: EmptyListViewHolder,
            @DrawableRes private val iconRes: Int,
            @StringRes private val titleRes: Int,
            private val isSubscribed: Boolean
    ) : AccessibleOnClickListener(timeInterval) {

        override fun handleClick(v: View) {
            viewHolder.actionListener.onSignUpBtnClicked()
        }
    }

    /**
     * Clears any pending purchase, marks the user as not subscribed and sets the
     * skip-subscription-selection flag before calling the host's sign-up action, so that callback
     * sees the reset state.
     */
    private class SignInClickListener(
            timeInterval: Long,
            private val isLoggedIn: Boolean,
            private val viewHolder: EmptyListViewHolder,
            @DrawableRes private val iconRes: Int,
            @StringRes private val titleRes: Int,
            private val isSubscribed: Boolean
    ) : AccessibleOnClickListener(timeInterval) {

        override fun handleClick(v: View) {
            VHXApplication.preferences.apply {
                pendingSubscriptionPurchaseData = null
                // Inside apply, this is the preferences object, so the write goes to the stored
                // flag and not to this listener's isSubscribed field.
                this.isSubscribed = false
                isSkipSubscriptionSelection = true
            }

            viewHolder.actionListener.onSignUpBtnClicked()
        }
    }
}
