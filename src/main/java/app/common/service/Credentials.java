/*
 * Stores and reads each forum module's sign-in name and password in the private credentials
 * preferences. Both keys are a fixed prefix followed by the module id, so module 7 uses LoginName7
 * and LoginPassword7.
 */
package app.common.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.forum.model.ForumModule;

/** The forum sign-in names and passwords, kept in preferences per module. */
public class Credentials {
    private final SharedPreferences prefs;

    public Credentials(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getLoginName(ForumModule m) {
        return prefs.getString("LoginName" + m.moduleId, null);
    }

    public String getLoginPassword(ForumModule m) {
        return prefs.getString("LoginPassword" + m.moduleId, null);
    }

    public void save(ForumModule m, String name, String password) {
        // apply writes both values to memory at once and to disk in the background; until a save,
        // the getters return null.
        prefs.edit().putString("LoginName" + m.moduleId, name).putString("LoginPassword" + m.moduleId, password).apply();
    }
}
