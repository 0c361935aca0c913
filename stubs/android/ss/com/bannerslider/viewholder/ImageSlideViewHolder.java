/*
 * Stand-in for ss.com.bannerslider.viewholder.ImageSlideViewHolder of the banner slider library,
 * which no registry serves here: holds one slide's ImageView and loads a URL into it with the
 * loader registered by Slider.init.
 */
package ss.com.bannerslider.viewholder;

import android.widget.ImageView;

import ss.com.bannerslider.Slider;

public class ImageSlideViewHolder {

    public final ImageView imageView;

    public ImageSlideViewHolder(ImageView imageView) {
        this.imageView = imageView;
    }

    public void bindImageSlide(String imageUrl) {
        Slider.getImageLoadingService().loadImage(imageUrl, imageView);
    }
}
