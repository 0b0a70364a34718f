package com.galvinor.datacapture;

import android.content.Intent;

import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.activity.SplashScreen;
import com.galvinor.datacapture.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the backend stand-in, then the app from SplashScreen under Robolectric, with the
 * host doing only its part, printing what each screen shows and which screen comes next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host.verbose = true;
        Host.autoSync = true;
        Host.startServer();
        try {
            Host.attach(System.getProperty("machine.user", "kiosk-lobi"), System.getProperty("machine.password", "lobi-2024"));
            Host.serveIsolatedService();
            Host.launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
            Host.until("the main screen", 30000, () -> Host.top() instanceof MainActivity);
            Host.pass(8000);
            Host.show(true);
        } finally {
            Host.stop();
        }
    }
}
