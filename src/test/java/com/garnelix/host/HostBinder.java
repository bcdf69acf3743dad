package com.garnelix.host;

import android.os.Binder;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

/**
 * Host part (Robolectric): a binder's links to death, safe for the several threads that link and
 * unlink at once, as on a device; Robolectric's own list is not.
 */
@Implements(Binder.class)
public class HostBinder extends ShadowBinder {
    @Implementation
    @Override
    protected synchronized void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        super.linkToDeath(recipient, flags);
    }

    @Implementation
    @Override
    protected synchronized boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
        return super.unlinkToDeath(recipient, flags);
    }

    @Override
    public synchronized List<IBinder.DeathRecipient> getDeathRecipients() {
        return super.getDeathRecipients();
    }
}
