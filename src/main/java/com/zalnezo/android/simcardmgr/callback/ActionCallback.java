package com.zalnezo.android.simcardmgr.callback;

/**
 * Implemented by the activity hosting the contact rows: asks for CALL_PHONE, which a call needs.
 */
public interface ActionCallback {
    void requestCallPermission();
}
