/*
 * Binds a list of JSON banner objects to rows that show either a still image or a WebView playing
 * a video, chosen by each banner's "IsVideo" flag. Images load through Universal Image Loader with
 * the shared display options held by Manager. Each holder sets up its click listener once, and
 * every bind stores the current banner in the holder, so a tap always acts on the banner shown. A
 * tap copies a non-empty VideoURL to the clipboard. Without one, a logged-in user tapping a banner
 * with a positive PackageID opens PackageDetailsActivity, with the whole banner JSON passed as a
 * string extra.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.ClipboardUtil;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.PackageDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();
    private Context context;


    public BannerAdapter(final Context context, final RecyclerView recyclerView, List<JSONObject> items) {

        this.context = context;
        // The caller's list is kept as given, not copied, so entries the caller adds or removes
        // show here once RecyclerView is notified.
        this.items = items;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull
                                 RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof BannerViewHolder) {


            BannerViewHolder holder = (BannerViewHolder) viewHolder;

            holder.item = items.get(position);

            try {


                // getBoolean throws if "IsVideo" is missing or not a boolean; the catch below then
                // skips the whole visibility and loading step for this row.
                if (holder.item.getBoolean("IsVideo")) {

                    // Both views get an explicit visibility in each branch because holders are
                    // recycled: a holder that last showed a video must hide its WebView when it is
                    // reused for an image.
                    holder.imageView.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.VISIBLE);

                    holder.videoView.loadUrl(holder.item.getString("VideoURL"));
                    holder.videoView.setWebChromeClient(new WebChromeClient());


                } else {

                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.videoView.setVisibility(View.GONE);

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(holder.item.getString("ImageURL"), holder.imageView, Manager.getInstance().imageConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                      ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.v2_banner_item_view, parent, false);
        return new BannerViewHolder(view);

    }

    /**
     * GroupViewHolder from the expandable-list library is itself a RecyclerView.ViewHolder, so the
     * instanceof check in onBindViewHolder matches these holders.
     */
    private class BannerViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {


        JSONObject item;
        ImageView imageView;
        WebView videoView;

        BannerViewHolder(View itemView) {
            super(itemView);

            videoView = itemView.findViewById(R.id.simpleVideoView);
            imageView = itemView.findViewById(R.id.image_img);

            // These settings are applied once per holder, so every URL later loaded into this
            // WebView runs with JavaScript and plugins on.
            videoView.getSettings().setJavaScriptEnabled(true);
            videoView.getSettings().setPluginState(WebSettings.PluginState.ON);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The has() check keeps getString from throwing when the key is absent,
                        // and an empty string counts as no video, so both cases fall through to
                        // the package branch.
                        if (item.has("VideoURL") && !item.getString("VideoURL").isEmpty()) {
                            ClipboardUtil.copyToClipboard(context, item.getString("VideoURL"));
                        } else {


                            try {
                                DebugLogger.log("jsonObject", item.toString());

                                // Nothing happens for a logged-out user or for a PackageID of 0 or
                                // less; a missing PackageID makes getInt throw, and the inner
                                // catch swallows it.
                                if (Manager.getInstance().getPrefsStore().isLoggedIn() && item.getInt("PackageID") > 0) {
                                    context.startActivity(new Intent(context, PackageDetailsActivity.class).putExtra("data", item.toString()));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });

        }

    }
}
