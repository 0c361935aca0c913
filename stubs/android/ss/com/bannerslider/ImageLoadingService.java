/*
 * Stand-in for ss.com.bannerslider.ImageLoadingService of the banner slider library, which no
 * registry serves here: the app's image loader, registered once with Slider.init.
 */
package ss.com.bannerslider;

import android.widget.ImageView;

public interface ImageLoadingService {

    void loadImage(String url, ImageView imageView);
}
