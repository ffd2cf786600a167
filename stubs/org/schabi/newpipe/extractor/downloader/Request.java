// Stand-in for NewPipe Extractor's downloader.Request (not served here): url, headers, optional body.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Request {
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String url() { return url; }

    public Map<String, List<String>> headers() { return headers; }

    /** null for a GET. */
    public byte[] dataToSend() { return dataToSend; }
}
