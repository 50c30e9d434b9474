/*
 * Declares one callback that downloads an app and then installs it.
 */
package com.norletor.utilitysettingsprovider.screencastingapps;

public interface AppDownloader {
    void downloadAndInstallApp();
}
