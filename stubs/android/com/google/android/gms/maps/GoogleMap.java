/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK, which needs Play
 * services and a map renderer on the device. Nothing is drawn: the map keeps its camera, map type
 * and my-location switch. The camera starts at 0,0 and goes where moveCamera sends it; a run or
 * test moves it as the user's drag would with dragTo(LatLng), reaching the map through
 * GoogleMap.last(). Each move puts the camera at its target at once and then, on the main looper,
 * calls the move-started listener (REASON_DEVELOPER_ANIMATION for moveCamera, REASON_GESTURE for
 * dragTo), the move listener and the idle listener; a move that starts before the previous one
 * went idle cancels it (move-canceled listener, and no idle for the cancelled move).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static GoogleMap last;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnCameraIdleListener idleListener;
    private int moveCount;
    private boolean moving;

    GoogleMap() {
        last = this;
    }

    /** Test hook: the map most recently handed out by a SupportMapFragment, or null. */
    public static GoogleMap last() {
        return last;
    }

    /** Test hook: moves the camera to target as a user's drag would. */
    public void dragTo(LatLng target) {
        move(target, cameraPosition.zoom, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        move(update.target, update.zoom, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.moveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.moveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.idleListener = listener;
    }

    private void move(LatLng target, float zoom, final int reason) {
        cameraPosition = CameraPosition.fromLatLngZoom(target, zoom);
        final int move = ++moveCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moving && moveCanceledListener != null)
                    moveCanceledListener.onCameraMoveCanceled();
                moving = true;
                if (moveStartedListener != null)
                    moveStartedListener.onCameraMoveStarted(reason);
                if (moveListener != null)
                    moveListener.onCameraMove();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (move != moveCount)
                    return;
                moving = false;
                if (idleListener != null)
                    idleListener.onCameraIdle();
            }
        });
    }
}
