/*
 * Stand-in for NewPipe Extractor's stream.StreamExtractor (not served here). fetchPage() downloads the
 * watch page of the url's video id through the Downloader given to NewPipe.init, from
 * System.getProperty("newpipe.youtube.url", "https://www.youtube.com") + "/watch?v=<id>", and reads the
 * streams from the page's one <script type="application/json" id="streams"> block:
 * {"videoOnly":[{"url","height"}],"audio":[{"url","bitrate"}],"video":[{"url","height"}],"hls":"url or empty"}.
 * A non-200 answer or a page without that block throws ExtractionException.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamExtractor {
    private static final String START = "<script type=\"application/json\" id=\"streams\">";
    private final String url;
    private JSONObject streams;

    public StreamExtractor(String url) { this.url = url; }

    /**
     * Finds the streams in one JSON script block of the watch page, where NewPipe's YouTube
     * extractor reads the page's player data.
     */
    public void fetchPage() throws IOException, ExtractionException {
        String id = url.substring(url.indexOf("v=") + 2);
        String watch = System.getProperty("newpipe.youtube.url", "https://www.youtube.com") + "/watch?v=" + id;
        Response r = NewPipe.getDownloader().execute(new Request(watch, Collections.emptyMap(), null));
        if (r.responseCode() != 200) throw new ExtractionException("HTTP " + r.responseCode() + " for " + watch);
        String page = r.responseBody() == null ? "" : r.responseBody();
        int a = page.indexOf(START);
        int b = page.indexOf("</script>", a);
        if (a < 0 || b < 0) throw new ExtractionException("No streams in " + watch);
        try {
            streams = new JSONObject(page.substring(a + START.length(), b));
        } catch (JSONException e) {
            throw new ExtractionException(e.getMessage());
        }
    }

    /**
     * Before fetchPage these getters meet a null streams object and throw NullPointerException,
     * while NewPipe first checks that the page was fetched.
     */
    public List<VideoStream> getVideoOnlyStreams() { return videos("videoOnly"); }

    public List<VideoStream> getVideoStreams() { return videos("video"); }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> out = new ArrayList<>();
        JSONArray arr = streams.optJSONArray("audio");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            out.add(new AudioStream(o.optString("url"), o.optInt("bitrate")));
        }
        return out;
    }

    public String getHlsUrl() { return streams.optString("hls"); }

    private List<VideoStream> videos(String key) {
        List<VideoStream> out = new ArrayList<>();
        JSONArray arr = streams.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            out.add(new VideoStream(o.optString("url"), o.optInt("height")));
        }
        return out;
    }
}
