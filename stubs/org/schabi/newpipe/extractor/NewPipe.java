// Stand-in for NewPipe Extractor's NewPipe (not served here): keeps the Downloader given to init.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    public static void init(Downloader d) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
