/*
 * Contact with a selection flag that starts false and changes only through setSelected.
 */
package com.zalnezo.android.simcardmgr.model;

public class SelectableContact extends Contact {
    protected boolean selected = false;

    public SelectableContact(String id, String name, String number) {
        super(id, name, number);
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelected() {
        return selected;
    }
}
