/*
 * Calls loadMore when a linear RecyclerView scrolls to its last item, unless the subclass reports
 * the last page or a load in progress. isLoading has to turn true inside loadMore, or each further
 * scroll event calls it again.
 */
package com.jalratix.shopnow.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // E.g. 5 visible children from position 15 of 20 items gives 20 >= 20, so it loads; the
        // last check excludes -1, returned when nothing is laid out.
        if (!isLastPage() && !isLoading()
                && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0) {
            loadMore();
        }
    }

    protected abstract void loadMore();

    public abstract boolean isLastPage();
    public abstract boolean isLoading();
}
