/*
 * Replacement for the camera library, which isn't served: what the camera view asks its host and
 * tells it, on android.hardware.Camera.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {

    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    boolean useFrontFacingCamera();

    boolean useSingleShotMode();

    boolean mirrorFFC();

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    void saveImage(PictureTransaction xact, byte[] image);

    void autoFocusAvailable();

    void autoFocusUnavailable();

    void handleException(Exception e);

    void onCameraFail(FailureReason reason);
}
