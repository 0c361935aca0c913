/*
 * Groups Items under a title with a count, as a group for the expandable RecyclerView library; the
 * title and list go to the library's constructor, while the title and count are also kept in this
 * class's own fields.
 */
package com.jalratix.shopnow.model;

import java.util.List;

public class ItemBatch extends com.thoughtbot.expandablerecyclerview.models.ExpandableGroup<Item> {
    private String title;
    private int count;

    public ItemBatch(int count,String title, List<Item> project) {
        super(title, project);
        this.setTitle(title);
        this.setCount(count);
        this.setItems(project);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItems(List<Item> items) {
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
