package com.zalrebex.project.interfaces;

/** Hears that the user's data was deleted (on signing out or deleting the account). */
public interface DeleteAccountCallBack {
    void onDeleteAccount();
}
