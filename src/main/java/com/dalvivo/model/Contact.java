/*
 * A plain holder for one contact's id, full name, phone and primary email. Each field starts null
 * and changes only through its setter, which stores the value as given without any checks.
 */
package com.dalvivo.model;

/**
 * A person from the phone's contacts, with a phone number or an email address.
 */
public class Contact {
    private String id;
    private String fullName;
    private String phone;
    /**
     * Only one email is kept, so each call to the setter replaces the one before.
     */
    private String primaryEmail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }
}
