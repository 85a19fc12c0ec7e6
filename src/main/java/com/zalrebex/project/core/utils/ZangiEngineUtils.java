package com.zalrebex.project.core.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;

import java.util.Locale;

/** The signed-in user's id and country code, and phone numbers in E.164 form. */
public final class ZangiEngineUtils {
    /** The calling code of the user's registration country, kept when the user signs in. */
    public static final String ZIP_CODE_KEY = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b";

    private ZangiEngineUtils() {
    }

    public static String getCurrentRegisteredUserId() {
        return getCurrentRegisteredUserId("");
    }

    /** The signed-in user's number, or defaultValue before sign-in. */
    public static String getCurrentRegisteredUserId(String defaultValue) {
        String number = AppUserManager.INSTANCE.getUserNumber();
        return TextUtils.isEmpty(number) ? defaultValue : number;
    }

    /** The user's calling code (e.g. "1"): the registration country's, else the device country's. */
    public static String getZipCode() {
        String stored = ZangiConfigurationService.INSTANCE.getString(ZIP_CODE_KEY, null);
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        Country country = CommonStorageServiceImpl.INSTANCE.getCountryByISO(deviceCountryIso());
        return country != null ? String.valueOf(country.getCode()) : "";
    }

    /**
     * number in E.164 form with "+", read as a local number of the country with calling code zip.
     * The app's own numbers (ContactNumberUtils.isDummyNumber) are kept as they are.
     * A number that can't be read gives null, or its digits when keepUnparsed is set.
     */
    public static String getE164(String number, String zip, boolean keepUnparsed) {
        if (ContactNumberUtils.INSTANCE.isDummyNumber(number)) {
            return "+" + digitsOf(number);
        }
        Phonenumber.PhoneNumber parsed = parse(number, zip);
        if (parsed != null) {
            return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        String digits = digitsOf(number);
        return keepUnparsed && !digits.isEmpty() ? "+" + digits : null;
    }

    /** As getE164, without the leading "+". */
    public static String getE164WithoutPlus(String number, String zip, boolean keepUnparsed) {
        String e164 = getE164(number, zip, keepUnparsed);
        return e164 == null ? null : e164.substring(1);
    }

    /** A service or emergency number of the user's country, too short for E.164. */
    public static boolean isShortNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        String region = regionOf(getZipCode());
        try {
            return ShortNumberInfo.getInstance().isPossibleShortNumberForRegion(
                    PhoneNumberUtil.getInstance().parse(digitsOf(number), region), region);
        } catch (NumberParseException notANumber) {
            return false;
        }
    }

    /** The number part of a chat id such as "15555550100@example". */
    public static String getNumberFromJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    private static Phonenumber.PhoneNumber parse(String number, String zip) {
        if (TextUtils.isEmpty(number) || number.contains("@")) {
            return null;
        }
        try {
            String region = number.trim().startsWith("+") ? "ZZ" : regionOf(zip);
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, region);
            return PhoneNumberUtil.getInstance().isPossibleNumber(parsed) ? parsed : null;
        } catch (NumberParseException notANumber) {
            return null;
        }
    }

    private static String regionOf(String zip) {
        try {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(zip));
        } catch (NumberFormatException noZip) {
            return deviceCountryIso().toUpperCase(Locale.US);
        }
    }

    private static String deviceCountryIso() {
        TelephonyManager telephony = (TelephonyManager) MainApplication.Companion.getMainContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony != null ? telephony.getSimCountryIso() : null;
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso;
    }

    private static String digitsOf(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
