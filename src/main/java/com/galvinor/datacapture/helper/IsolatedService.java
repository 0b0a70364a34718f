/*
 * Answers one binder call, isMagiskPresent, by scanning this process's mounts and mountinfo tables
 * line by line for the word magisk in any case.
 */
package com.galvinor.datacapture.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Runs in an isolated process (see the manifest) and looks for Magisk traces in that process's
 * mount tables.
 */
public class IsolatedService extends Service {

    private final IIsolatedService.Stub binder = new IIsolatedService.Stub() {
        @Override
        public boolean isMagiskPresent() {
            return mentionsMagisk("/proc/self/mounts") || mentionsMagisk("/proc/self/mountinfo");
        }
    };

    private static boolean mentionsMagisk(String path) {
        // A file that can't be opened or read counts as no match.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            // Lowercasing with Locale.US works the same in every device language; mountinfo is
            // read only when mounts has no match.
            while ((line = reader.readLine()) != null)
                if (line.toLowerCase(Locale.US).contains("magisk"))
                    return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
