/*
 * Requests more data for a RecyclerView laid out by a LinearLayoutManager: on each scroll it
 * checks whether the last item is on screen and, unless the subclass says it is loading or on its
 * last page, calls loadMoreItems. Subclasses hold that state and must report isLoading while a
 * page is in flight, or each further scroll event asks again.
 */
package com.jalratix.shopnow.v2.pagination;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onPageChanged(int position);
    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // Request the next page once the end of the list is visible
        if (!isLastPage() && !isLoading()) {
            // Example: 10 children from position 40 with 50 items gives 50 >= 50, so a load
            // starts; position -1 means nothing is laid out, so no load.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                loadMoreItems();
            }
        }

        // Runs on every scroll, even while loading or after the last page, and can pass -1.
        onPageChanged(firstVisibleItemPosition);
    }
    protected abstract void loadMoreItems();
}
