package com.zalrebex.project.core.model.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A person from the phone's contacts (or made up for a number): names, photo and numbers. Contacts
 * sort by the name shown, ignoring case.
 */
public class Contact implements ObjectType, Comparable<Contact> {
    private String identifire;
    private String name;
    private String firstName;
    private String lastName;
    private String displayNumber;
    private String group;
    private String ppUriSuffix;
    private boolean me;
    private Uri avatarUri;
    private List<ContactNumber> contactNumbers = new ArrayList<>();

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.ZANGI_CONTACT;
    }

    /** The name, else first and last name, else the display number. */
    public String getDisplayName() {
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (!fullName.isEmpty()) {
            return fullName;
        }
        return displayNumber;
    }

    /** The name the chat screens show for the contact; the same as getDisplayName. */
    public String getContactName() {
        return getDisplayName();
    }

    /** Whether any of the contact's numbers belongs to an app user. */
    public boolean isInternal() {
        for (ContactNumber number : contactNumbers) {
            if (number.isZangi()) {
                return true;
            }
        }
        return false;
    }

    /** The contact's numbers that belong to app users. */
    public List<ContactNumber> getOnlyZangiNumbersList() {
        List<ContactNumber> numbers = new ArrayList<>();
        for (ContactNumber number : contactNumbers) {
            if (number.isZangi()) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public ContactNumber getFirstContactNumber() {
        return contactNumbers.isEmpty() ? null : contactNumbers.get(0);
    }

    /** Adds the number to the contact and the contact to the number. */
    public void addContactNumberObject(ContactNumber number) {
        if (number == null || contactNumbers.contains(number)) {
            return;
        }
        contactNumbers.add(number);
        if (!number.getContacts().contains(this)) {
            number.getContacts().add(this);
        }
    }

    /**
     * The contact's photo from avatarUri, scaled to size x size pixels when size is above 0;
     * null when there is no photo.
     */
    public Bitmap getAvatar(int size) {
        if (avatarUri == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = MainApplication.Companion.getMainContext().getContentResolver().openInputStream(avatarUri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap != null && size > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        return bitmap;
    }

    @Override
    public int compareTo(Contact other) {
        String a = getDisplayName();
        String b = other.getDisplayName();
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }

    /** The id of the contact in the phone's contacts. */
    public String getIdentifire() {
        return identifire;
    }

    public void setIdentifire(String identifire) {
        this.identifire = identifire;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** The id of the group call the contact was made up for, if any. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** The app user's id that the contact's profile photo is kept under. */
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    /** Whether this is the user's own contact card. */
    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public Uri getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(Uri avatarUri) {
        this.avatarUri = avatarUri;
    }

    public List<ContactNumber> getContactNumbers() {
        return contactNumbers;
    }

    public void setContactNumbers(List<ContactNumber> contactNumbers) {
        this.contactNumbers = contactNumbers;
    }
}
