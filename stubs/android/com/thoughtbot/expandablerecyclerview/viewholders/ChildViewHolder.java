/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder (the served
 * library is built on the old support RecyclerView, not AndroidX): the holder of a child row.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
