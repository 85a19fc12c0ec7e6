package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.utils.NotificationCenter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app users' profiles as this device keeps them: each saved under the number without "+",
 * the user's own profile apart, a memory cache that screens fill under the key they show, and the
 * folders the profile photos are kept in. Talking to the server is not done here.
 */
public final class ZangiProfileServiceImpl {
    private static final String PREFERENCES = "ZangiProfiles";
    private static final String MY_PROFILE = "MY_PROFILE";
    private static final ZangiProfileServiceImpl INSTANCE = new ZangiProfileServiceImpl();

    /** Screens cache a lookup here under their own key, a null profile included. */
    private final Map<String, Profile> profileMap = Collections.synchronizedMap(new HashMap<>());
    private final Gson gson = new Gson();

    private ZangiProfileServiceImpl() {
    }

    public static ZangiProfileServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The profile's name, or defaultName when there is no profile or it has no name. */
    public static String setNameByProfile(Profile profile, String defaultName) {
        String name = profile == null ? null : profile.getDisplayName();
        return TextUtils.isEmpty(name) ? defaultName : name;
    }

    public Profile getProfileFromMap(String key) {
        return key == null ? null : profileMap.get(key);
    }

    public void putProfileInMap(String key, Profile profile) {
        if (key != null) {
            profileMap.put(key, profile);
        }
    }

    /** The profile kept for the number ("+" or not), or null when none is kept. */
    public Profile getUserProfile(String number) {
        return number == null ? null : read(storageKey(number));
    }

    public Profile getMyProfile() {
        return read(MY_PROFILE);
    }

    /** Keeps the user's own profile, also under its number; null forgets it. */
    public void setMyProfile(Profile profile) {
        if (profile != null && profile.getKey() != null) {
            write(storageKey(profile.getKey()), profile);
        }
        write(MY_PROFILE, profile);
    }

    /**
     * Keeps the name and photo hash that came with a call or sync for the number, drops the stale
     * cache entries and posts PROFILE_CHANGED with the number.
     */
    public void updateProfileFromSync(String firstName, String lastName, String avatarHash, String number) {
        if (number == null) {
            return;
        }
        String key = storageKey(number);
        Profile profile = read(key);
        if (profile == null) {
            profile = new Profile(key);
        }
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setImg(avatarHash);
        write(key, profile);
        profileMap.remove(key);
        profileMap.remove("+" + key);
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER", key);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, intent);
    }

    /** The file of the small profile photo of the user with this number. */
    public String getProfileAvatarDir(String id) {
        return getProfileImageDir() + storageKey(id) + "/avatar.png";
    }

    /** The photo file kept for a phone-book contact whose photo is at path. */
    public String getProfileNativeContactAvatarDir(String path) {
        return getProfileImageDir() + "NativeContacts" + path + "/avatar.png";
    }

    /** The folder a new profile photo is taken or prepared in. */
    public String getProfileTempDir() {
        return getProfileImageDir() + ".temp/";
    }

    /** Whether the user's photo is on the device: the small one for isAvatar, else the full one. */
    public boolean isFileExist(String id, boolean isAvatar) {
        File file = new File(isAvatar ? getProfileAvatarDir(id) : getProfileImageDir() + storageKey(id) + "/image.png");
        return file.exists() && file.length() > 0;
    }

    /** The same folder as PathManager.PROFILE_IMAGE_DIR: .profilepicture under the media root. */
    private static String getProfileImageDir() {
        Context context = MainApplication.Companion.getMainContext();
        File mediaDir = context.getExternalFilesDir("DIAL");
        String root = mediaDir != null ? mediaDir.getPath()
                : "/storage/emulated/0/Android/data/" + context.getPackageName() + "/files/dial";
        return root + "/.profilepicture/";
    }

    /** Profiles are kept under the number without a leading "+", so "+123" and "123" are one. */
    private static String storageKey(String number) {
        return number != null && number.startsWith("+") ? number.substring(1) : number;
    }

    private SharedPreferences preferences() {
        return MainApplication.Companion.getMainContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private Profile read(String key) {
        String json = preferences().getString(key, null);
        return json == null ? null : gson.fromJson(json, Profile.class);
    }

    private void write(String key, Profile profile) {
        SharedPreferences.Editor editor = preferences().edit();
        if (profile == null) {
            editor.remove(key);
        } else {
            editor.putString(key, gson.toJson(profile));
        }
        editor.apply();
    }
}
