// Stand-in for gomobile's runtime class go.Seq, which loads the engine's native library and
// tracks the Java objects that Go code holds. No Go side exists here (the engine is the shadow
// eu.gardavik.stubs.ShadowMobile), so there is nothing to load or track.
package go;

public final class Seq {
    private Seq() {}

    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy obj) {}

    public static void incGoRef(int refnum, Proxy obj) {}

    /** A Java object handed to Go code. */
    public interface Proxy {
        int incRefnum();
    }
}
