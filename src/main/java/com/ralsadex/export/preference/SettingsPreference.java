/*
 * Stores an auto-register flag, a username and a password in a private SharedPreferences file;
 * each setter commits on the calling thread before returning.
 */
package com.ralsadex.export.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SettingsPreference {

    private static final String FILE_NAME = "SETTING_FILE";
    private static final String AUTO_REGIST = "AUTO_REGIST";

    private static final String AUTO_USERNAME = "AUTO_USERNAME";
    private static final String AUTO_PASSWORD = "AUTO_PASSWORD";

    private SharedPreferences mPreferences;

    public SettingsPreference(Context context) {
        // MODE_PRIVATE limits the file to this app's user ID.
        mPreferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
    }

    public void setAutoRegist(boolean isAuto) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(AUTO_REGIST, isAuto);
        // commit() writes synchronously and returns a success flag, which this method does not
        // return to its caller.
        editor.commit();
    }

    public boolean isAutoRegist() {
        // Returns false when the flag has never been stored.
        return mPreferences.getBoolean(AUTO_REGIST, false);
    }


    public void setAutoUsername(String username) {
        Editor editor = mPreferences.edit();
        editor.putString(AUTO_USERNAME, username);
        editor.commit();
    }

    public String getAutoUsername() {
        // Returns null until setAutoUsername has stored a value.
        return mPreferences.getString(AUTO_USERNAME, null);
    }

    public void setAutoPassword(String password) {
        Editor editor = mPreferences.edit();
        editor.putString(AUTO_PASSWORD, password);
        editor.commit();
    }

    public String getAutoPassword() {
        // Returns null until setAutoPassword has stored a value.
        return mPreferences.getString(AUTO_PASSWORD, null);
    }

}
