/*
 * Shows each overview row action as a Button inflated from the leanback one-line action layout,
 * with the action's first label and its icon at the start edge.
 */
package tv.vhx.tv.details.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import tv.vhx.R

/**
 * An overview row action as a one-line button with its icon; the row presenter wires its click.
 */
class ItemDetailsOneLineActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup) =
        Presenter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lb_action_1_line, parent, false))

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The cast throws on any item that is not an Action; the action's second and third labels
        // are never shown.
        val action = item as Action
        (viewHolder.view as Button).apply {
            text = action.label1
            setCompoundDrawablesRelativeWithIntrinsicBounds(action.icon, null, null, null)
        }
    }

    /**
     * Nothing is reset here, because the next bind overwrites both the text and the icon.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) = Unit
}
