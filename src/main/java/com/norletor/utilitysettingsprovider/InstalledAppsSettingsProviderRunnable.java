package com.norletor.utilitysettingsprovider;

final class InstalledAppsSettingsProviderRunnable implements Runnable {
    private final Object target;

    private final void invoke() {
        ((InstalledAppsSettingsProvider) target)._lambda$_com_norletor_utilitysettingsprovider_InstalledAppsSettingsProvider_3614();
    }

    public InstalledAppsSettingsProviderRunnable(Object target) {
        this.target = target;
    }

    @Override
    public final void run() {
        invoke();
    }
}
