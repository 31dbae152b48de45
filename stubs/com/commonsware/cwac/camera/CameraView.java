/*
 * Replacement for the camera library, which isn't served: the camera's preview in a SurfaceView;
 * the camera is opened on resume and released on pause, and a picture's JPEG goes to the host.
 */
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView mSurface;
    private CameraHost mHost;
    private Camera mCamera;
    private int mCameraId = -1;

    public CameraView(Context context) {
        super(context);
        mSurface = new SurfaceView(context);
        mSurface.getHolder().addCallback(this);
        addView(mSurface);
    }

    public void setHost(CameraHost host) {
        mHost = host;
    }

    public boolean isCameraActive() {
        return mCamera != null;
    }

    public void onResume() {
        try {
            mCameraId = findCamera(mHost.useFrontFacingCamera());
            mCamera = mCameraId >= 0 ? Camera.open(mCameraId) : Camera.open();
            if (mCamera == null) {
                mHost.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mHost.autoFocusAvailable();
            } else {
                mHost.autoFocusUnavailable();
            }
            // No preview size is chosen here, so the camera keeps its default. The camera library
            // instead asks its host for one.
            mCamera.setParameters(mHost.adjustPreviewParameters(parameters));
            setCameraDisplayOrientation();
            if (mSurface.getHolder().getSurface() != null && mSurface.getHolder().getSurface().isValid()) {
                startPreview(mSurface.getHolder());
            }
        } catch (RuntimeException e) {
            mHost.onCameraFail(CameraHost.FailureReason.UNKNOWN);
        }
    }

    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private static int findCamera(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return -1;
    }

    public void setCameraDisplayOrientation() {
        if (mCamera == null || mCameraId < 0 || !(getContext() instanceof Activity)) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(result);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            mHost.handleException(e);
        }
    }

    public void takePicture(final PictureTransaction xact) {
        if (mCamera == null) {
            throw new IllegalStateException("camera not open");
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = mHost.getPictureSize(xact, parameters);
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
        }
        if (xact.mFlashMode != null) {
            parameters.setFlashMode(xact.mFlashMode);
        }
        if (xact.mFocusMode != null) {
            parameters.setFocusMode(xact.mFocusMode);
        }
        mCamera.setParameters(parameters);
        // Front-camera mirroring is never applied here: neither the transaction's nor the host's
        // setting is read. The JPEG reaches saveImage as the sensor gives it, unlike the camera
        // library, which mirrors front-camera pictures when asked.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (!mHost.useSingleShotMode() && mCamera != null) {
                    mCamera.startPreview();
                }
                mHost.saveImage(xact, data);
            }
        });
    }

    public void autoFocus() {
        if (mCamera != null) {
            // The focus result goes nowhere in this stub, unlike the camera library, whose host
            // hears it.
            mCamera.autoFocus(null);
        }
    }

    public boolean doesZoomReallyWork() {
        return mCamera != null && mCamera.getParameters().isZoomSupported();
    }

    public void zoomTo(int level) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setZoom(level);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
