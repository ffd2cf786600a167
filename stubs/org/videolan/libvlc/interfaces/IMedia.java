// Stand-in for libvlc's interfaces.IMedia: the media view the players read tracks and statistics
// from, plus the slave (external subtitle) type constants.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();
    Track getTrack(int idx);
    Stats getStats();
    void release();

    class Track {
        public int bitrate;
    }

    class VideoTrack extends Track {}

    class Stats {
        public float inputBitrate;
    }

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }
}
