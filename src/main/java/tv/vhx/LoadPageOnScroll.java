/*
 * Scroll listener that asks a subclass for the next page of a list when the user scrolls near its
 * end. It watches the adapter's element count to tell when a requested page has arrived, and
 * allows only one request to be pending at a time.
 */
package tv.vhx;

import androidx.recyclerview.widget.RecyclerView;

import tv.vhx.util.SafeLinearLayoutManager;

public abstract class LoadPageOnScroll extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    /**
     * Starts true, so no fetch fires until the list has grown past previousTotal; set true by each
     * request and cleared when the count grows again.
     */
    private boolean fetchingPage = true;

    private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;

    protected BaseAdapter adapter;

    public LoadPageOnScroll(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (adapter == null) {
            return;
        }

        // A shorter list than last time means the data was replaced, so the baseline drops to zero
        // and the next growth counts as a loaded page.
        if (adapter.elements.size() < totalItemCount) {
            previousTotal = 0;
        }
        totalItemCount = adapter.elements.size();

        if (adapter == null || adapter != recyclerView.getAdapter()) {
            return;
        }
        else if (!adapter.isStillLoading()) {
            return;
        }
        else if (adapter.elements.isEmpty()) {
            return;
        }

        if (fetchingPage) {
            if (totalItemCount > previousTotal) {
                fetchingPage = false;
                previousTotal = totalItemCount;
            }
        }

        visibleItemCount = recyclerView.getChildCount();
        firstVisibleItem = getFirstVisibleItem(recyclerView);

        // Example: 40 items, 8 visible, first visible at 27 gives 40 - 8 = 32 <= 27 + 5, so the
        // next page is requested.
        if (!fetchingPage && totalItemCount > 5 && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            fetchingPage = true;

            fetchNextPage();
        }
    }

    private int getFirstVisibleItem(RecyclerView recyclerView) {
        // Precondition: the RecyclerView must use a SafeLinearLayoutManager, or this cast throws.
        return ((SafeLinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Calls the next API request with a new page
     */
    public abstract void fetchNextPage();

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }
}
