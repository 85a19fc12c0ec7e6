package com.zalrebex.project.screens.register;

/**
 * The user a PIN is asked for, as the registration pages hand it on and keep it (as JSON, under
 * REGISTRATION_OBJACT) across the app's restart: number, e-mail, id, country and whether the
 * account is new; screen is the login page that asked.
 */
public class RegistrationObjact {
    private final String userNumber;
    private final String userEmail;
    private final String userID;
    private final String countryCode;
    private final String countryIso;
    private final Boolean newUser;
    private final String countryName;
    private final LoginActivity.ScreenEnum screen;

    public RegistrationObjact(String userNumber, String userEmail, String userID, String countryCode, String countryIso,
                              Boolean newUser, String countryName) {
        this(userNumber, userEmail, userID, countryCode, countryIso, newUser, countryName, null);
    }

    public RegistrationObjact(String userNumber, String userEmail, String userID, String countryCode, String countryIso,
                              Boolean newUser, String countryName, LoginActivity.ScreenEnum screen) {
        this.userNumber = userNumber;
        this.userEmail = userEmail;
        this.userID = userID;
        this.countryCode = countryCode;
        this.countryIso = countryIso;
        this.newUser = newUser;
        this.countryName = countryName;
        this.screen = screen;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserID() {
        return userID;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public Boolean isNewUser() {
        return newUser;
    }

    public String getCountryName() {
        return countryName;
    }

    public LoginActivity.ScreenEnum getScreen() {
        return screen;
    }
}
