/*
 * Replacement for the camera library, which isn't served: a fragment showing a CameraView that
 * takes pictures for its host.
 */
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {
    private CameraView mCameraView;
    private CameraHost mHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCameraView = new CameraView(getActivity());
        mCameraView.setHost(mHost);
        return mCameraView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraView.onResume();
    }

    @Override
    public void onPause() {
        mCameraView.onPause();
        super.onPause();
    }

    public void setHost(CameraHost host) {
        mHost = host;
        if (mCameraView != null) {
            mCameraView.setHost(host);
        }
    }

    public CameraView getCameraView() {
        return mCameraView;
    }

    /**
     * Keeps the screen in landscape while locked.
     */
    public void lockToLandscape(boolean lock) {
        getActivity().setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void takePicture() {
        takePicture(new PictureTransaction(mHost));
    }

    public void takePicture(PictureTransaction xact) {
        mCameraView.takePicture(xact);
    }

    public void autoFocus() {
        mCameraView.autoFocus();
    }

    public boolean doesZoomReallyWork() {
        return mCameraView.doesZoomReallyWork();
    }

    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(mCameraView, level);
    }
}
