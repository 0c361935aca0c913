/*
 * Shows ItemBatch groups as expandable headers with an arrow, and their Item children as tappable
 * rows, using the expandable RecyclerView library, whose base class tracks the groups and their
 * expand state. Group rows show the batch title and rotate their arrow on expand and collapse.
 * Child rows show the item label and, when tapped, pass four values stored at bind time to
 * SetLocationActivity.saveLocation.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.SetLocationActivity;
import com.jalratix.shopnow.model.Item;
import com.jalratix.shopnow.model.ItemBatch;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.List;

public class SetLocationExpandableAdapter extends com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter<SetLocationExpandableAdapter.GroupViewHolder, SetLocationExpandableAdapter.ChildViewHolder> {

    private Context context;

    public SetLocationExpandableAdapter(RecyclerView recyclerView, Context context, List<ItemBatch> groups, boolean allChildrenExpanded) {
        super(groups);
        this.context = context;
        new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_child, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_group, parent, false);
        return new GroupViewHolder(view);
    }

    class GroupViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView nameView;
        ImageView arrowView;

        GroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.list_item_name);
            arrowView = (ImageView) itemView.findViewById(R.id.list_item_arrow);
        }

        /**
         * Rotates the arrow from 180 to 360 degrees about its centre over 300 ms. setFillAfter
         * keeps the end angle, so the arrow stays turned once the animation ends.
         */
        private void animateExpand() {
            RotateAnimation rotate =
                    new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            arrowView.setAnimation(rotate);
        }

        /**
         * The reverse of animateExpand, from 360 back to 180 degrees over 300 ms, also held at the
         * end angle.
         */
        private void animateCollapse() {
            RotateAnimation rotate =
                    new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            arrowView.setAnimation(rotate);
        }

        /**
         * Only ItemBatch groups get their title set; for any other group type the name view keeps
         * a recycled holder's earlier text.
         */
        public void bind(com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group, int index) {
            if (group instanceof ItemBatch) {
                nameView.setText(group.getTitle());
            }
        }

        @Override
        public void collapse() {
            animateCollapse();
        }

        @Override
        public void expand() {
            animateExpand();
        }
    }

    class ChildViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder{

        TextView nameView;
        /**
         * Filled in by onBindChildViewHolder and read by the click listener, so a recycled holder
         * reports the row it currently shows.
         */
        String name;
        String code;
        int id;
        int position;
        ChildViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.list_item_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing when the context is not a SetLocationActivity.
                    if (context instanceof SetLocationActivity){
                        ((SetLocationActivity) context).saveLocation(id, position, code, name);
                    }
                }
            });
        }

         void setName(String name) {
            this.name = name;
            nameView.setText(name);
        }

         void setCode(String code) {
            this.code = code;
        }

         void setId(int id) {
            this.id = id;
        }
        void setPosition(int position){
            this.position =position;
        }
    }

    @Override
    public void onBindChildViewHolder(final ChildViewHolder childViewHolder, final int groupPosition, final com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group, final int childPosition) {
        // The cast needs every group to be an ItemBatch; any other type throws ClassCastException.
        // childPosition indexes that batch's items.
        final ItemBatch itemBatch = (ItemBatch) group;
        Item item = (Item) itemBatch.getItems().get(childPosition);
        childViewHolder.setName(item.getLabel());
        // saveLocation then gets the batch count as id, the item code as position, the batch title
        // as code and the item label as name.
        childViewHolder.setPosition(item.getCode());
        childViewHolder.setCode(itemBatch.getTitle());
        childViewHolder.setId(itemBatch.getCount());
    }

    @Override
    public void onBindGroupViewHolder(final GroupViewHolder groupViewHolder, final int groupPosition,
                                  final com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group) {
        // Hands the group to the holder, which sets the title only when the group is an ItemBatch.
        groupViewHolder.bind(group, groupPosition);
    }
}
