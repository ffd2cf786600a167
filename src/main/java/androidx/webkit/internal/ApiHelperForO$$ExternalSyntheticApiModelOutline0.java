/*
 * Static one-line helpers that build a platform object, or set a field or call a method on an
 * argument, letting callers reach newer Android APIs in one call; the overloads of m are picked by
 * argument types.
 */
package androidx.webkit.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Binder;
import android.webkit.TracingConfig;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Binder m(String str) {
        return new Binder(str);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    /**
     * Named m$1 because m already has these parameter types, and Java forbids duplicate
     * signatures.
     */
    public static /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
