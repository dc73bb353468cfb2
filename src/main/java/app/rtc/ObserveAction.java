/*
 * Lists three observe actions, each pairing a short wire name with a dotted observe key.
 */
package app.rtc;


public enum ObserveAction {
    START("start", "visual.observe.start"),
    COMMIT("commit", "visual.observe.commit"),
    CANCEL("cancel", "visual.observe.cancel");


    public final String wireName;
    public final String observeKey;

    ObserveAction(String wireName, String observeKey) {
        this.wireName = wireName;
        this.observeKey = observeKey;
    }
}
