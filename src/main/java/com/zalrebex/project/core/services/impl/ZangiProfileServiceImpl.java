package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app users' profiles as this device keeps them: each saved under the number without "+",
 * the user's own profile apart, a memory cache that screens fill under the key they show, and the
 * folders the profile photos are kept in; the user's own name and photo go to the app's server.
 */
public final class ZangiProfileServiceImpl {
    private static final String PREFERENCES = "ZangiProfiles";
    private static final String MY_PROFILE = "MY_PROFILE";
    private static final ZangiProfileServiceImpl INSTANCE = new ZangiProfileServiceImpl();

    /** Screens cache a lookup here under their own key, a null profile included. */
    private final Map<String, Profile> profileMap = Collections.synchronizedMap(new HashMap<>());
    private final Gson gson = new Gson();
    private final Set<String> profilesInProgress = Collections.synchronizedSet(new HashSet<>());
    /** The photo uploads under way, by the profile's key. */
    private final Map<String, Object> uploads = new ConcurrentHashMap<>();
    /** The profile sends, one at a time in the order they are made: the last one made is the one that stays. */
    private final ExecutorService profileSends = Executors.newSingleThreadExecutor();
    private static final String TAG = "ZangiProfileService";
    /** The small avatar's width in pixels. */
    private static final int AVATAR_SIZE = 200;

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
     * Keeps the name and photo address that came with a call or sync for the number, drops the stale
     * cache entries and posts PROFILE_CHANGED with the number; a new photo is fetched.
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
        boolean newPhoto = isNewPhoto(avatarHash, key);
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setImg(avatarHash);
        write(key, profile);
        profileMap.remove(key);
        profileMap.remove("+" + key);
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER", key);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, intent);
        if (newPhoto) {
            downloadProfilesBucketFromAmazon(profile, key, "avatar");
        }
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

    /** The folder a new profile photo waits in until it becomes the user's photo. */
    public String getProfileImageTempDir() {
        return getProfileTempDir();
    }

    /**
     * The user cropped a new photo (the file at path): it is kept in the temp folder as the full
     * image and a small avatar, and PROFILE_PICTURE_INTENT tells the screens its address and hash.
     */
    public void downloadImageFromStorage(String path) {
        if (path == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        keep(bitmap, new File(getProfileTempDir()), ZangiEngineUtils.getCurrentRegisteredUserId(""));
    }

    /** Keeps bitmap in dir as number's full image and small avatar and tells the screens (PROFILE_PICTURE_INTENT). */
    private void keep(Bitmap bitmap, File dir, String number) {
        dir.mkdirs();
        File image = new File(dir, "image.png");
        File avatar = new File(dir, "avatar.png");
        try {
            save(bitmap, image);
            int size = Math.min(AVATAR_SIZE, Math.min(bitmap.getWidth(), bitmap.getHeight()));
            save(Bitmap.createScaledBitmap(bitmap, size, size * bitmap.getHeight() / bitmap.getWidth(), true), avatar);
            Intent intent = new Intent();
            intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER", number);
            intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_URI", Uri.fromFile(avatar).toString());
            intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_HASH", md5(image));
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT, intent);
        } catch (IOException e) {
            Log.e(TAG, "profile photo not kept: " + e.getMessage());
        }
    }

    /**
     * Makes the photo waiting in tempDir the user's photo on this device (kind: "image"), then, off
     * the main thread, puts it in the server's file store and sends the profile with its address
     * (img), unless stopupload dropped the upload before.
     */
    public void uploadProfileImage(Profile profile, String tempDir, String number, String kind) {
        if (profile == null || number == null) {
            return;
        }
        File target = new File(getProfileImageDir() + storageKey(number));
        target.mkdirs();
        for (String name : new String[]{"image.png", "avatar.png"}) {
            File source = new File(tempDir, name);
            if (source.exists() && !source.renameTo(new File(target, name))) {
                Log.e(TAG, "profile photo not moved: " + name);
            }
        }
        String key = storageKey(number);
        Object upload = new Object();
        uploads.put(key, upload);
        MainApplication.Companion.getRequestServiceExecutor().execute(() -> {
            try {
                String address = ZangiMessagingService.upload(new File(target, "image.png"));
                if (uploads.remove(key, upload)) {
                    profile.setImg(address);
                    setMyProfile(profile);
                    editOrAddProfile(profile.getFirstName(), profile.getLastName(), address, false);
                }
            } catch (IOException e) {
                Log.e(TAG, "profile photo not uploaded: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes the user's photo file of kind ("avatar" or "image") from this device, tells the
     * screens, and sends the profile without a photo to the server.
     */
    public void deleteProfileImage(Profile profile, String key, String kind) {
        if (key == null) {
            return;
        }
        File file = new File(getProfileImageDir() + storageKey(key) + "/" + kind + ".png");
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "profile photo not deleted: " + kind);
        }
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER", ZangiEngineUtils.getCurrentRegisteredUserId(""));
        intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_TYPE", kind);
        intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_IS_DELETEED", true);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT, intent);
        if (profile != null) {
            editOrAddProfile(profile.getFirstName(), profile.getLastName(), "", false);
        }
    }

    /** Stops the photo upload under way for key: its photo does not become the profile's. */
    public void stopupload(String key) {
        if (key != null) {
            uploads.remove(storageKey(key));
        }
    }

    /**
     * Fetches the photo of profile from its address (img) into number's profile folder, off the
     * main thread; the full image and the avatar (kind) are both made from it.
     */
    public void downloadProfilesBucketFromAmazon(Profile profile, String number, String kind) {
        if (profile != null && number != null && !TextUtils.isEmpty(profile.getImg())) {
            MainApplication.Companion.getRequestServiceExecutor().execute(() -> fetch(profile.getImg(), number));
        }
    }

    /** Keeps the photo at address as number's photo, on the caller's (background) thread. */
    private void fetch(String address, String number) {
        try (InputStream in = new URL(address).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                keep(bitmap, new File(getProfileImageDir() + storageKey(number)), storageKey(number));
            }
        } catch (IOException e) {
            Log.e(TAG, "profile photo not fetched: " + e.getMessage());
        }
    }

    /** Whether img names a photo that is not yet number's photo on this device. */
    private boolean isNewPhoto(String img, String number) {
        Profile kept = read(storageKey(number));
        return !TextUtils.isEmpty(img) && (kept == null || !img.equals(kept.getImg()) || !isFileExist(number, true));
    }

    /** Marks that the profile of key is being sent to the server (or no longer is). */
    public void setEditOrAddProfileInProgress(boolean inProgress, String key) {
        if (key == null) {
            return;
        }
        if (inProgress) {
            profilesInProgress.add(key);
        } else {
            profilesInProgress.remove(key);
        }
    }

    /** Sends the user's name and photo hash to the server, off the main thread, after the sends made before. */
    public void editOrAddProfile(String firstName, String lastName, String img, boolean retry) {
        profileSends.execute(() -> {
            try {
                ZangiHTTPServices.getInstance().editProfile(firstName, lastName, img, retry);
            } catch (IOException e) {
                Log.i(TAG, "profile not sent: " + e.getMessage());
            }
            Profile mine = getMyProfile();
            setEditOrAddProfileInProgress(false, mine == null ? null : mine.getKey());
        });
    }

    /** Asks the server for the user's own profile and keeps it. */
    public void checkProfileFromServer() {
        String mine = AppUserManager.INSTANCE.getUserNumber();
        if (mine != null) {
            getUserProfileFromServer(mine);
        }
    }

    /**
     * Asks the server for the profile of number and keeps it with its photo (as the user's own when
     * it is the user's number); PROFILE_CHANGED tells the screens.
     */
    public void getUserProfileFromServer(String number) {
        MainApplication.Companion.getRequestServiceExecutor().execute(() -> {
            try {
                ServiceResult<Profile> result = ZangiHTTPServices.getInstance().getProfile(number, false);
                if (result.isOk() && result.getBody() != null) {
                    result.getBody().setKey(storageKey(number));
                    if (isNewPhoto(result.getBody().getImg(), number)) {
                        fetch(result.getBody().getImg(), number);
                    }
                    if (storageKey(number).equals(storageKey(AppUserManager.INSTANCE.getUserNumber()))) {
                        setMyProfile(result.getBody());
                    } else {
                        write(storageKey(number), result.getBody());
                    }
                    Intent intent = new Intent();
                    intent.putExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER", storageKey(number));
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, intent);
                }
            } catch (IOException e) {
                Log.i(TAG, "profile not fetched: " + e.getMessage());
            }
        });
    }

    /** The MD5 digest of the file's bytes in hex: the photo's hash the profile carries. */
    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
