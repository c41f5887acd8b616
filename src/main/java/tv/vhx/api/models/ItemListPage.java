package tv.vhx.api.models;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list: its count, the total over all pages, the link to the next page and
 * its items. It is itself the list of its items.
 */
public class ItemListPage<T> extends AbstractList<T> {

    private int count;
    private int total;
    private String next;
    private List<T> items = new ArrayList<>();

    public ItemListPage() {
    }

    public ItemListPage(int count, int total, String next, List<T> items) {
        this.count = count;
        this.total = total;
        this.next = next;
        this.items = items;
    }

    /**
     * A page built locally, which holds all the items there are; it has no next link.
     */
    public ItemListPage(boolean hasNext, int page, int total, int pages, List<T> items) {
        this(items.size(), total, null, items);
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public String getNext() {
        return next;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
