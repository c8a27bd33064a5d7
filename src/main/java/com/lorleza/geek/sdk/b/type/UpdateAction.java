/*
 * Policies that decideUpdates assigns to every item of a resource list; label is logged.
 */
package com.lorleza.geek.sdk.b.type;

public enum UpdateAction {
    UPDATE("update"),
    ONLY_UPDATE_VERSION("only update version"),
    DO_NOT_UPDATE("do not update");

    public final String label;

    UpdateAction(String label) {
        this.label = label;
    }
}
