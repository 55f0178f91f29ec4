/*
 * Keeps a linear history of items with a cursor: push adds after the cursor and drops anything
 * beyond it, moveNext and moveBack shift the cursor, and current reads the item under it. The
 * index field is the shared state; -1 means there is no current item, as at the start.
 */
package rings.uwity.show.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HistoryStack<T>
{
    private int index = -1;
    private List<T> items = new ArrayList<>();

    public void push(T item) {
        Log.i("StackUtil", "current size :" + items.size() + "  add index :" + index);
        // True when the cursor sits before the end; e.g. items [a,b,c] with index 0 and push(d)
        // removes c then b, adds d, and ends with [a,d] and index 1.
        if (index < items.size() - 1) {
            // drop everything after the current position before adding
            for (int i = items.size() - 1; i > index; i--) {
                items.remove(i);
            }
            Log.i("StackUtil", "removed size :" + items.size());
            items.add(item);
        } else {
            items.add(item);
        }
        index++;
    }

    public T moveNext() {
        Log.i("StackUtil", "nextStep :" + index + " size :" + items.size());
        // At or past the last item, the cursor is pinned to the last index and null is returned,
        // so repeated calls never move beyond the end.
        if (index >= items.size() - 1) {
            index = items.size() - 1;
            return null;
        }
        index++;
        if (index < 0) {
            index = -1;
            return null;
        }
        return items.get(index);
    }

    public void moveBack() {
        index--;
    }

    public boolean hasCurrent() {
        return index >= 0;
    }

    public T current() {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public boolean canMove(boolean back) {
        Log.i("StackUtil", "hasPreOrNext :" + index + " size :" + items.size());
        // Going back is allowed from index 0, where it leaves the cursor at -1 with no current
        // item.
        return (back && index >= 0) || (!back && index < items.size() - 1);
    }

    public List<T> getPreviousItems() {
        // Returns items from the cursor back to the first, newest first; e.g. index 2 gives
        // [items[2], items[1], items[0]]. With index 0 or -1 it returns null and sets the cursor
        // to -1.
        if (index <= 0) {
            index = -1;
            return null;
        }
        List<T> ret = new ArrayList<>();
        for (int i = index; i >= 0; i--) {
            ret.add(items.get(i));
        }
        return ret;
    }
}
