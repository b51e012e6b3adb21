package com.zalnezo.android.simcardmgr.callback;

/**
 * One no-argument hook; what refresh() reloads is up to each implementer.
 */
public interface ActionCallback {
    void refresh();
}
