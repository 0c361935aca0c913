package app.res;

/**
 * IDs of the views that code outside the app package looks up.
 */
public final class ViewIds {

    // The container whose fragment FragmentSwapper.replaceFragment swaps
    public static final int frame_container = com.jalratix.shopnow.R.id.frame_container;
}
