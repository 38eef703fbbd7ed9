package eu.gardavik.mobile;

import go.Seq;

/** Native bindings to the speed test engine. */
public abstract class Mobile {
    static { Seq.touch(); _init(); }
    private Mobile() {} // uninstantiable

    private static native void _init();
    
    /** start runs a test against addr.

        It returns true if the test has been started. Events of the running test
        are delivered to listener.
        */
    public static native boolean start(String addr, String clientToken, Listener listener);
    public static native void abort();
    public static native void setLinkInfo(String linkJSON);
    public static native void setDeviceInfo(String deviceInfo);

    public static native String version();
    public static native String getInfo(String sessionJSON);

    public static void touch() {}

    /**
     * Wraps a listener object held on the native side so native code can receive events through
     * this interface.
     */
    private static final class proxyListener implements Seq.Proxy, Listener {
        private final int refnum;
        /**
         * Registers one more reference to this proxy and returns its number to the native side.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * Tracking from construction keeps the proxy tied to its native reference number.
         */
        proxyListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native void onEvent(String name, String data);
    }
}
