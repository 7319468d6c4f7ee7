// Stand-in for the SDK's Tuple: a small event value naming a document (or layer), optionally with
// an action and two values, e.g. ("move", docId, x, y) or ("scale", docId, width, height).
package com.baijiayun.liveuibase.toolbox.browser;

public class Tuple<A, B> {
    public final String action;
    /** Document id, or the layer of a small blackboard. */
    public final String docId;
    public final A first;
    public final B second;

    public Tuple(String docId) {
        this(null, docId, null, null);
    }

    public Tuple(String action, String docId, A first, B second) {
        this.action = action;
        this.docId = docId;
        this.first = first;
        this.second = second;
    }
}
