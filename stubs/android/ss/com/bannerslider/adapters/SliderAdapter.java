/*
 * Stand-in for ss.com.bannerslider.adapters.SliderAdapter of the banner slider library, which no
 * registry serves here: the app says how many slides there are and binds each one.
 */
package ss.com.bannerslider.adapters;

import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public abstract class SliderAdapter {

    public abstract int getItemCount();

    public abstract void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder);
}
