// Stand-in for libvlc's MediaPlayer, the VLC engine of the VOD and live players. It decodes and draws
// nothing (aspect ratio, scale and subtitle slaves are accepted and ignored). play() sends Buffering 0
// and opens the media's URI (file: or http:) on a worker thread only to learn whether it can be read:
// a refused connection or an HTTP error status gives EncounteredError, else Buffering 100 and Playing
// follow. When the first bytes are a canonical WAV header, the length comes from it; any other media
// has an unknown length (0) and never ends. Once Playing, the time runs with SystemClock.uptimeMillis()
// (so Robolectric's clock drives it) until pause(), stop() or the length (EndReached). Every event
// reaches the listener through the main looper; none after release().
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) { this.type = type; this.buffering = buffering; }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener { void onEvent(Event event); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoView(SurfaceView view) {}
        @Override public void attachViews(OnNewVideoLayoutListener listener) {}
        @Override public void detachViews() {}
        @Override public void setWindowSize(int width, int height) {}
    };
    private final Runnable end = this::endReached;
    private IMedia media;
    private EventListener listener;
    private float scale;
    // opened: the URI was read since the last setMedia/stop/end; session drops late worker results.
    private boolean opened, playing;
    private int session;
    private long length, baseMs, startedAt;

    public MediaPlayer(LibVLC libVLC) {}

    public IVLCVout getVlcVout() { return vout; }

    public void setAspectRatio(String aspect) {}

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }

    public void setMedia(IMedia media) { halt(); this.media = media; length = 0; }

    public IMedia getMedia() { return media; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public boolean addSlave(int type, Uri uri, boolean select) { return media != null; }

    public boolean isPlaying() { return playing; }

    public long getLength() { return length; }

    public long getTime() {
        if (!playing) return baseMs;
        long t = baseMs + SystemClock.uptimeMillis() - startedAt;
        return length > 0 ? Math.min(t, length) : t;
    }

    public long setTime(long time) {
        baseMs = Math.max(0, length > 0 ? Math.min(time, length) : time);
        startedAt = SystemClock.uptimeMillis();
        if (playing) scheduleEnd();
        return baseMs;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) { start(); return; }
        final int s = ++session;
        final Uri uri = ((Media) media).uri;
        send(Event.Buffering, 0f);
        new Thread(() -> {
            long len = -1;
            try (InputStream in = new URL(uri.toString()).openStream()) {
                ByteBuffer h = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                String tag = new String(h.array(), 0, Math.min(4, h.limit()), "US-ASCII");
                len = h.limit() == 44 && tag.equals("RIFF") && h.getInt(28) > 0 ? h.getInt(40) * 1000L / h.getInt(28) : 0;
            } catch (Exception ignored) {}
            final long found = len;
            main.post(() -> {
                if (s != session) return;
                if (found < 0) { send(Event.EncounteredError, 0f); return; }
                opened = true;
                length = found;
                if (length > 0 && baseMs >= length) baseMs = 0;
                send(Event.Buffering, 100f);
                start();
            });
        }, "libvlc-open").start();
    }

    public void pause() {
        if (!playing) return;
        baseMs = getTime();
        playing = false;
        main.removeCallbacks(end);
        send(Event.Paused, 0f);
    }

    public void stop() {
        halt();
        send(Event.Stopped, 0f);
    }

    public void release() {
        halt();
        listener = null;
    }

    private void halt() {
        session++;
        opened = playing = false;
        baseMs = 0;
        main.removeCallbacks(end);
    }

    private void start() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        send(Event.Playing, 0f);
        scheduleEnd();
    }

    private void scheduleEnd() {
        main.removeCallbacks(end);
        if (length > 0) main.postDelayed(end, Math.max(0, length - getTime()));
    }

    private void endReached() {
        baseMs = length;
        playing = opened = false;
        send(Event.EndReached, 0f);
    }

    private void send(int type, float buffering) {
        Event ev = new Event(type, buffering);
        main.post(() -> { if (listener != null) listener.onEvent(ev); });
    }
}
