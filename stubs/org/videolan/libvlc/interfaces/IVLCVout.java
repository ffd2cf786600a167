// Stand-in for libvlc's interfaces.IVLCVout, the video output that MediaPlayer.getVlcVout() returns.
// Nothing is drawn, so no new video layout is ever reported to the listener.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    void setWindowSize(int width, int height);

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
