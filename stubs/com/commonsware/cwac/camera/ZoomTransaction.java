/*
 * Replacement for the camera library, which isn't served: a zoom to a level, made by go().
 */
package com.commonsware.cwac.camera;

public class ZoomTransaction {
    private final CameraView mCameraView;
    private final int mLevel;

    ZoomTransaction(CameraView cameraView, int level) {
        mCameraView = cameraView;
        mLevel = level;
    }

    public void go() {
        mCameraView.zoomTo(mLevel);
    }
}
