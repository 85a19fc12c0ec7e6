package com.zalrebex.project.items;

import com.zalrebex.project.core.model.contact.Contact;

/** A contact in a list the user picks several from, and whether it is picked. */
public class MultiSelectListItem {
    private Contact contact;
    private boolean selected;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
