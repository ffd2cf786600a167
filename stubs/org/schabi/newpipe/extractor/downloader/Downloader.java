// Stand-in for NewPipe Extractor's downloader.Downloader (not served here): the app supplies execute().
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
