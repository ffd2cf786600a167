// Stand-in for libvlc's LibVLC (org.videolan.libvlc), the VLC engine instance of the VOD and live
// players. The real one loads native Android libraries, which can't load on the JVM; this one takes
// the options and ignores them.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {}

    public void release() {}
}
