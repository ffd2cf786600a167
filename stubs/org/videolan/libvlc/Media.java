// Stand-in for libvlc's Media: the URI a MediaPlayer opens. Its ":option" strings are ignored, and as
// it parses no stream it reports no tracks and no statistics.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) { this.uri = uri; }

    public void addOption(String option) {}

    @Override public int getTrackCount() { return 0; }
    @Override public Track getTrack(int idx) { return null; }
    @Override public Stats getStats() { return null; }
    @Override public void release() {}
}
