// Stand-in for the support library's LinearLayoutManager: the vertical layout of a RecyclerView
// stand-in, which scrolls to a row and tells the first row wholly in view.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    /** RecyclerView.NO_POSITION when no row is wholly visible or no list uses this manager. */
    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView != null) ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
