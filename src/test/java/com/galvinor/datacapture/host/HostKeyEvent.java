/*
 * Supplies key-code names by reflection over KeyEvent's public int KEYCODE_ fields.
 */
package com.galvinor.datacapture.host;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;

/** Key codes' names (KEYCODE_A gives "A"), which the device's native code gives and Robolectric lacks. */
@Implements(KeyEvent.class)
public class HostKeyEvent extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field f : KeyEvent.class.getFields()) {
            try {
                // substring(8) drops the eight-character "KEYCODE_" prefix; the first field with
                // the code wins.
                if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == keyCode) return f.getName().substring(8);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Codes with no KEYCODE_ field give null.
        return null;
    }
}
