/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.models.ExpandableGroup. The only served
 * build of the expandable RecyclerView library is written against the old support RecyclerView,
 * not the AndroidX one the app uses: a group is a title and its child items.
 */
package com.thoughtbot.expandablerecyclerview.models;

import android.os.Parcelable;

import java.util.List;

public class ExpandableGroup<T extends Parcelable> {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
