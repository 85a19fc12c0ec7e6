package com.zalrebex.project.screens.register;

import com.zalrebex.project.core.model.http.VirtualNetwork;

import java.util.List;

/**
 * What a registration page asks of its host: the user being registered or signed in, the toolbar
 * and back arrow, and the next page.
 */
public interface RegistrationManager {
    String getUserID();

    String getUserNumber();

    void setUserNumber(String userNumber);

    String getUserEmail();

    void setUserEmail(String userEmail);

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getCountryIso();

    void setCountryIso(String countryIso);

    String getCountryName();

    void setCountryName(String countryName);

    boolean isNewUser();

    void setIsNewUser(Boolean isNewUser);

    /** The password typed on the password page, if any. */
    String getPassword();

    /** The password is set by the user on a page of its own (not generated). */
    boolean isPasswordManuallyMode();

    /** The user came back from the password page's "forgot password" to get a PIN. */
    boolean getForgotBtnClickToBack();

    void forgotBtnClickToBack(boolean back);

    void setVirtualNetworkList(List<VirtualNetwork> networks);

    void setIsAutoPinSuccessful(boolean successful);

    void show(RegistrationActivity.StackEnum stack);

    void goBackTo(RegistrationActivity.StackEnum stack);

    void setTitle(int titleId);

    void setToolbarVisibility(boolean visible);

    void setBackIconVisibility(boolean visible);
}
