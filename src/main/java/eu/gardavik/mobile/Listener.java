package eu.gardavik.mobile;

/** Listener receives engine events. name is the event name (for example done,
    failed or aborted) and data is the event payload as JSON.
    */
public interface Listener {
    void onEvent(String name, String data);
}
