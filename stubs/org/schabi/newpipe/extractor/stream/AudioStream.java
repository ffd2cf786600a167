// Stand-in for NewPipe Extractor's stream.AudioStream (not served here): url and average bitrate.
package org.schabi.newpipe.extractor.stream;

public final class AudioStream {
    private final String url;
    private final int averageBitrate;

    AudioStream(String url, int averageBitrate) { this.url = url; this.averageBitrate = averageBitrate; }

    public String getUrl() { return url; }

    public int getAverageBitrate() { return averageBitrate; }
}
