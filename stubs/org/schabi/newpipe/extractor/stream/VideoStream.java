// Stand-in for NewPipe Extractor's stream.VideoStream (not served here): url and height.
package org.schabi.newpipe.extractor.stream;

public final class VideoStream {
    private final String url;
    private final int height;

    VideoStream(String url, int height) { this.url = url; this.height = height; }

    public String getUrl() { return url; }

    public int getHeight() { return height; }
}
