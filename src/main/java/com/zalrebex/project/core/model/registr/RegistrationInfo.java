package com.zalrebex.project.core.model.registr;

/** What is kept about a registered user: the id, and whether the password was made by the app (1). */
public class RegistrationInfo {
    private String userId;
    private int isGeneratedPassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIsGeneratedPassword() {
        return isGeneratedPassword;
    }

    public void setIsGeneratedPassword(int isGeneratedPassword) {
        this.isGeneratedPassword = isGeneratedPassword;
    }
}
