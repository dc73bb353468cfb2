// Stand-in for the JCore SDK class cn.jiguang.version.SdkVersion: the version of this stand-in.
package cn.jiguang.version;

public final class SdkVersion {
    public static final String versionName = "0.0.0-standin";
    public static final int versionCode = 0;

    private SdkVersion() {
    }
}
