// Stand-in for NewPipe Extractor's ServiceList (not served here): only the YouTube service's stream extractor.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.stream.StreamExtractor;

public final class ServiceList {
    public static final Service YouTube = new Service();

    public static final class Service {
        public StreamExtractor getStreamExtractor(String url) { return new StreamExtractor(url); }
    }
}
