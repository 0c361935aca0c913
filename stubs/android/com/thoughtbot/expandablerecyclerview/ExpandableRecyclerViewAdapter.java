/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter. The only
 * served build is written against the old support RecyclerView, not the AndroidX one the app
 * uses. The adapter lists each group followed, while the group is expanded, by its children;
 * a click on a group row expands or collapses it. All groups start collapsed.
 */
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupViewHolder.OnGroupClickListener {

    private static final int GROUP = 2;
    private static final int CHILD = 1;

    private final List<? extends ExpandableGroup> groups;
    /**
     * Expansion state lives only in this array. Unlike the library, the stub has no
     * onSaveInstanceState or onRestoreInstanceState, so every group shows collapsed again once a
     * new adapter is built.
     */
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < groups.size(); g++) {
            count += 1 + visibleChildren(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] groupAndChild = locate(position);
        ExpandableGroup group = groups.get(groupAndChild[0]);
        if (groupAndChild[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, groupAndChild[1]);
        }
    }

    /** A click on the group row at flatPosition toggles it; returns whether it is now expanded. */
    @Override
    public boolean onGroupClick(int flatPosition) {
        int group = locate(flatPosition)[0];
        setExpanded(group, !expanded[group]);
        return expanded[group];
    }

    public List<? extends ExpandableGroup> getItems() {
        return groups;
    }

    public boolean isGroupEmpty(int groupIndex) {
        return groups.get(groupIndex).getItemCount() == 0;
    }

    public void collapseGroup(int groupIndex) {
        setExpanded(groupIndex, false);
    }

    private void setExpanded(int groupIndex, boolean expand) {
        if (expanded[groupIndex] == expand) {
            return;
        }
        int childCount = groups.get(groupIndex).getItemCount();
        int firstChild = flatPosition(groupIndex) + 1;
        expanded[groupIndex] = expand;
        if (expand) {
            notifyItemRangeInserted(firstChild, childCount);
        } else {
            notifyItemRangeRemoved(firstChild, childCount);
        }
    }

    private int visibleChildren(int groupIndex) {
        return expanded[groupIndex] ? groups.get(groupIndex).getItemCount() : 0;
    }

    private int flatPosition(int groupIndex) {
        int position = 0;
        for (int g = 0; g < groupIndex; g++) {
            position += 1 + visibleChildren(g);
        }
        return position;
    }

    /** {group index, child index}; the child index is -1 for a group row. */
    private int[] locate(int flatPosition) {
        int remaining = flatPosition;
        for (int g = 0; g < groups.size(); g++) {
            if (remaining == 0) {
                return new int[]{g, -1};
            }
            remaining--;
            if (remaining < visibleChildren(g)) {
                return new int[]{g, remaining};
            }
            remaining -= visibleChildren(g);
        }
        throw new IndexOutOfBoundsException("position " + flatPosition + " of " + getItemCount());
    }
}
