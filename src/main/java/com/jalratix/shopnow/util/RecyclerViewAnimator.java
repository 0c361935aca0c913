package com.jalratix.shopnow.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAnimator {
    private com.facebook.rebound.SpringSystem springSystem;
    private RecyclerView recyclerView;
    private int screenHeight;
    /**
     * Starts at 400 ms and grows by 70 ms per animated item without resetting. The third item
     * starts at 540 ms.
     */
    private int nextDelay;

    public RecyclerViewAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.springSystem = com.facebook.rebound.SpringSystem.create();
        // Get the screen height in pixels
        this.screenHeight = this.recyclerView.getResources().getDisplayMetrics().heightPixels;
        this.nextDelay = 400;
    }

    /**
     * Cleared by the spring listener in animateSpringIn. After that, animateNewItem does nothing
     * and animateIfNewPosition takes over.
     */
    private boolean shouldAnimate = true;
    private int lastPosition = -1;

    public void animateNewItem(View view) {
        if (shouldAnimate) {
            animateSpringIn(view, nextDelay, 150, 18);
            nextDelay += 70;
        }
    }

    public void animateIfNewPosition(View view, int position) {
        // Only positions beyond the highest one already animated run, with no delay, so scrolling
        // back does not replay the animation.
        if (!shouldAnimate && position > lastPosition) {
            animateSpringIn(view, 0, 200, 30);
            lastPosition = position;
        }
    }

    private void animateSpringIn(final View view, int delay,
                                 final int tension, final int friction) {

        // Set view's initial position to be off screen
        view.setTranslationY(screenHeight);

        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Create spring with custom tension and friction
                com.facebook.rebound.SpringConfig config = new com.facebook
                        .rebound.SpringConfig(tension, friction);
                com.facebook.rebound.Spring spring = springSystem.createSpring();
                spring.setSpringConfig(config);

                // Add listener to update position of view
                spring.addListener(new com.facebook.rebound.SimpleSpringListener() {
                    @Override
                    public void onSpringActivate(com.facebook.rebound.Spring spring) {
                        shouldAnimate = false;
                    }

                    @Override
                    public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                        // Update the view's position based on spring's position
                        float mappedValue = (float) (screenHeight - spring.getCurrentValue());
                        view.setTranslationY(mappedValue);
                    }
                });

                // Set end value (spring continues until it reaches
                // zero translation from top of screen)
                spring.setEndValue(screenHeight);
            }
        }, delay); // Delay start time of each animation for RecyclerView
    }
}
