// Stand-in for the vendor framework library's SMARTUserHandle: the platform's UserHandle constants
// and checks on the current user (user 0 is the owner and default user).
package com.norletor.commonframework;

import android.os.UserHandle;

public final class SMARTUserHandle {
    public static final UserHandle ALL = UserHandle.ALL;
    public static final UserHandle OWNER = UserHandle.OWNER;
    public static final UserHandle CURRENT = UserHandle.CURRENT;

    private SMARTUserHandle() {
    }

    public static boolean isDefaultUser() {
        return UserHandle.myUserId() == 0;
    }

    public static boolean isOwnerUser() {
        return UserHandle.myUserId() == 0;
    }
}
