/*
 * Keeps two strings, "iv" and "key", in a private SharedPreferences file named by STORE_NAME. Both
 * getters return "" when nothing is stored or after clearKeys.
 */
package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyStorage {

    private static final String STORE_NAME = "cryptivkeysp";

    public static String getIv(Context context) {
        return context.getSharedPreferences(KeyStorage.STORE_NAME, context.MODE_PRIVATE).getString("iv", "");
    }

    public static String getKey(Context context) {
        return context.getSharedPreferences(KeyStorage.STORE_NAME, context.MODE_PRIVATE).getString("key", "");
    }

    public static void saveKeys(Context context, String iv, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KeyStorage.STORE_NAME, context.MODE_PRIVATE).edit();
        editor.putString("iv", iv);
        editor.putString("key", key);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters see the new values right away.
        editor.apply();
    }

    /**
     * Stores "" instead of removing the entries; the getters return "" in both cases.
     */
    public static void clearKeys(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KeyStorage.STORE_NAME, context.MODE_PRIVATE).edit();
        editor.putString("iv", "");
        editor.putString("key", "");
        editor.apply();
    }
}
