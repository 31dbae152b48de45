/*
 * Replacement for the camera library, which isn't served: the settings of one picture.
 */
package com.commonsware.cwac.camera;

public class PictureTransaction {
    String mFlashMode;
    String mFocusMode;
    boolean mMirrorFFC;

    /**
     * The host is the fragment's: on this platform Fragment.getHost() is final and gives the
     * activity, and the camera view already knows its camera host.
     */
    public PictureTransaction(Object host) {
    }

    public PictureTransaction flashMode(String flashMode) {
        mFlashMode = flashMode;
        return this;
    }

    public PictureTransaction focusMode(String focusMode) {
        mFocusMode = focusMode;
        return this;
    }

    public PictureTransaction mirrorFFC(boolean mirror) {
        mMirrorFFC = mirror;
        return this;
    }
}
