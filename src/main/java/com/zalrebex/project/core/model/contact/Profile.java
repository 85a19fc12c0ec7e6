package com.zalrebex.project.core.model.contact;

/**
 * An app user's profile: the name they gave and their photo, kept under their number (key).
 * state tells how far saving or uploading the photo has got.
 */
public class Profile {
    private String key;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    /** First and last name joined, or null when both are empty. */
    public String getDisplayName() {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? null : name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** The photo's address in the server's file store (a new one's hash until it is there), or null or empty without a photo. */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
