// Stand-in for the Flutter embedding's launch configuration: only the background mode.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
