// Stand-in for the vendor framework library's SMARTUpdateService: only its wake locks, which are
// PowerManager wake locks.
package com.norletor.commonframework;

import android.content.Context;
import android.os.PowerManager;

public class SMARTUpdateService {
    private final PowerManager powerManager;

    private SMARTUpdateService(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static SMARTUpdateService create(Context context) {
        return new SMARTUpdateService(context);
    }

    public WakeLock newWakeLock(int levelAndFlags, String tag) {
        return new WakeLock(powerManager.newWakeLock(levelAndFlags, tag));
    }

    public static final class WakeLock {
        private final PowerManager.WakeLock lock;

        private WakeLock(PowerManager.WakeLock lock) {
            this.lock = lock;
        }

        public void acquire() {
            lock.acquire();
        }

        public void release() {
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
