/*
 * Replacement for the camera library, which isn't served: a host that saves each picture as a
 * JPEG file in the pictures folder; subclasses override what they need.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleCameraHost implements CameraHost {
    private boolean mMirrorFFC;

    public SimpleCameraHost(Context context) {
    }

    protected File getPhotoPath() {
        return new File(getPhotoDirectory(), getPhotoFilename());
    }

    protected File getPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected String getPhotoFilename() {
        return "Photo_" + System.currentTimeMillis() + ".jpg";
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean mirrorFFC() {
        return mMirrorFFC;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    /**
     * The largest size the camera offers.
     */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();
        photo.getParentFile().mkdirs();
        // This stub only writes the file. Unlike the camera library's host, it neither deletes an
        // older file first nor asks the media scanner to index the new one.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(image);
        } catch (IOException e) {
            handleException(e);
        }
    }

    @Override
    public void autoFocusAvailable() {
    }

    @Override
    public void autoFocusUnavailable() {
    }

    @Override
    public void handleException(Exception e) {
        Log.e("CameraHost", "camera failure", e);
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CameraHost", "camera failed: " + reason);
    }

    public static class Builder {
        private final SimpleCameraHost mHost;

        public Builder(SimpleCameraHost host) {
            mHost = host;
        }

        /**
         * The preview always fills the view here.
         */
        public Builder useFullBleedPreview(boolean fullBleed) {
            return this;
        }

        public Builder mirrorFFC(boolean mirror) {
            mHost.mMirrorFFC = mirror;
            return this;
        }

        public CameraHost build() {
            return mHost;
        }
    }
}
