/*
 * Plain holder for a contact's id, name and number. equals compares names only, so two contacts
 * with the same name but different numbers are equal, and toString returns the name.
 */
package com.zalnezo.android.simcardmgr.model;

public class Contact {
    private String name;
    private String number;
    private String id;

    public Contact() {

    }

    public Contact(String contactId, String name, String phoneNumber) {
        this.name = name;
        this.number = phoneNumber;
        this.id = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        Contact other = (Contact) o;
        if (other == null) return false;

        // Names are compared with equalsIgnoreCase, so "Ann" and "ANN" match.
        if (name != null || other.name == null) {
            return name == null || name.equalsIgnoreCase(other.name);
        }

        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
