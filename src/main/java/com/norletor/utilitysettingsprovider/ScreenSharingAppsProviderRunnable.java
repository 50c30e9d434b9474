package com.norletor.utilitysettingsprovider;

final class ScreenSharingAppsProviderRunnable implements Runnable {
    private final Object target;

    private final void invoke() {
        ((ScreenSharingAppsProvider) target)._lambda$_com_norletor_utilitysettingsprovider_ScreenSharingAppsProvider_21803();
    }

    public ScreenSharingAppsProviderRunnable(Object target) {
        this.target = target;
    }

    @Override
    public final void run() {
        invoke();
    }
}
