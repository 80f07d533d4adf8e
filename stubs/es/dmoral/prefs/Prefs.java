// Small replacement for the Prefs library (not served here), on the app's SharedPreferences.
package es.dmoral.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private final SharedPreferences mPreferences;

    private Prefs(Context context) {
        mPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public String read(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void write(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
