package com.galvinor.datacapture.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The device's binding, which Robolectric's differs from: a connection bound again while it is bound
 *  (SplashScreen binds in each onStart) gets no second onServiceConnected, as the system keeps its binding. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    private static final Set<ServiceConnection> bound = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return !bound.add(connection) || super.bindService(intent, connection, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        bound.remove(connection);
        super.unbindService(connection);
    }
}
