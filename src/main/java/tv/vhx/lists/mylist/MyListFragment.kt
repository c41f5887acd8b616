/*
 * The My List tab fetches page 1 of the user's list and loads it again each time the app returns
 * to the foreground.
 */
package tv.vhx.lists.mylist

import tv.vhx.R
import tv.vhx.lists.UserListFragment
import tv.vhx.util.download.manager.getProductApiClient

class MyListFragment : UserListFragment(R.drawable.ic_empty_my_list, R.string.library_empty_state_my_list_text) {

    override fun loadContent() {
        load(getProductApiClient().myListManager.fetchMyListItems(1).map { it.items })
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        loadContent()
    }
}
