package com.zalrebex.project.core.model.contact;

import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.impl.StorageService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A phone number or e-mail address, in the forms the app compares them in, with the contacts
 * that hold it and the chats with it.
 */
public class ContactNumber {
    private String number;
    private String fullNumber;
    private String e164Number;
    private String email;
    private int zangi;
    private boolean premium;
    private String onlineStatus;
    private List<Contact> contacts = new ArrayList<>();
    private HashSet<Conversation> conversations = new HashSet<>();

    /** The first contact that holds the number, or null. */
    public Contact getFirstContact() {
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /** The first contact's name for the number, else the number itself. */
    public String getDisplayName() {
        Contact contact = getFirstContact();
        if (contact != null) {
            String name = contact.getDisplayName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        if (number != null && !number.isEmpty()) {
            return number;
        }
        return fullNumber;
    }

    /** The name the app shows for a number (else e-mail address): its contact's name, else itself. */
    public static String getNumberName(String number, String email) {
        ContactNumber stored = StorageService.INSTANCE.getContactNumber(number, email);
        if (stored != null && stored.getFirstContact() != null) {
            return stored.getDisplayName();
        }
        return number != null && !number.isEmpty() ? number : email;
    }

    /** Whether the number belongs to an app user. */
    public boolean isZangi() {
        return zangi == 1;
    }

    /** 1 when the number belongs to an app user, else 0. */
    public void setZangi(int zangi) {
        this.zangi = zangi;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number with its country code, as the app's server knows it. */
    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /** The presence text last shown for the number. */
    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public HashSet<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(HashSet<Conversation> conversations) {
        this.conversations = conversations;
    }
}
