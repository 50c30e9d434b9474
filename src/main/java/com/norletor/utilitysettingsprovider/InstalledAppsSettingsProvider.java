/*
 * Settings section for installed apps that exposes one boolean field, allow_app_store, stored as
 * the global integer setting iq_pro_launcher_allow_app_store. The field is added only when the IQ
 * Pro launcher feature is available, which needs the default user, Android R or later, and the
 * feature manager's approval. Writes are refused while no-IQ mode is on. The field's Disabled and
 * Invisible flags are refreshed once on the main looper after creation.
 */
package com.norletor.utilitysettingsprovider;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.iqpro.SMARTIQProManager;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;

public class InstalledAppsSettingsProvider extends BaseSMARTSettingProvider {

    private FieldInfoResource fieldAllowAppStore;
    private SMARTIQProManager           smartiqProManager;

    public InstalledAppsSettingsProvider() {
        super(R.string.settings_installed_apps);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Created before isIqProLauncherFeatureAvailable is called below, since that check uses
        // this manager.
        smartiqProManager = new SMARTIQProManager(getContext());
        setIconResource(R.drawable.ic_installed_apps);
        setProviderLockdownBehavior(LockdownBehavior.Invisible);

        if(isIqProLauncherFeatureAvailable()) {
            addAllowAppStoreSettingField();
            // Posted to the main looper, so the flags are set in a later task rather than inline
            // in onCreate.
            updateAllowAppStoreFieldAsync();
        }

        return true;
    }

    @Override
    protected int getPriorityInCategory(){
        return 1060;
    }

    @Override
    protected String getCategoryID() { return "application"; }

    @Override
    protected boolean isDisabledSection() {
        // Disabled when the IQ Pro launcher feature is unavailable or no IQ mode is enabled
        return isIqProLauncherFeatureAvailable() ? isNoIqEnabled() : true;
    }

    @Override
    public Object getFieldValue(String key) {
        Object value = null;
        // Any other key gives null.
        if ("allow_app_store".equals(key)) {
            value = isAllowAppStoreEnabled();
        }
        return value;
    }

    @Override
    public boolean setFieldValue(String key, Object value) {

        // Checked before the key, so while no-IQ mode is on every write is refused, whatever the
        // key.
        if(isNoIqEnabled()) {
            Log.d("InstalledAppsSettingsProvider", "Unable to change this property due to enabled no IQ mode!");
            return false;
        }

        Log.d("InstalledAppsSettingsProvider", "setFieldValue key: " + key + ", value: " + value);
        Boolean status = false;
        if ("allow_app_store".equals(key)) {
            // Only Boolean.TRUE counts as true; null, the string "true" or any other object writes
            // 0.
            final boolean enabled = Boolean.TRUE.equals(value);
            status = setAllowAppStoreEnabled(enabled);
        }
        return status;
    }

    private void addAllowAppStoreSettingField() {
        // The default of true matches isAllowAppStoreEnabled, which reports true when the global
        // setting has never been written.
        fieldAllowAppStore = addField(FieldInfo.Type.Boolean, "allow_app_store", R.string.settings_installed_apps_allow_app_store_field, R.string.settings_installed_apps_app_store_label).withDefault(true)
                .withIconResource(R.drawable.ic_installed_apps_allow_app_store)
                .withLockdownBehavior(LockdownBehavior.Invisible);
    }

    private void updateAllowAppStoreFieldAsync() {
        new Handler(Looper.getMainLooper()).post(()->{
            if(fieldAllowAppStore != null) {

                final boolean isNoIqEnabled = CommonFrameworkUtils.isNoIqEnabled(getContext());
                final boolean isFeatureAvailable = isIqProLauncherFeatureAvailable();

                // Disabled mirrors no-IQ mode and Invisible is the inverse of feature
                // availability, both read when the task runs.
                fieldAllowAppStore.setFlag(SettingsContract.FieldFlag.Disabled, isNoIqEnabled);
                fieldAllowAppStore.setFlag(SettingsContract.FieldFlag.Invisible, !isFeatureAvailable);
            }
        });
    }

    private boolean isNoIqEnabled() {
        return CommonFrameworkUtils.isNoIqEnabled(getContext());
    }

    private boolean isIqProLauncherFeatureAvailable() {
        // The user and SDK checks run first, so the manager is asked only for the default user on
        // Android R or later.
        return SMARTUserHandle.isDefaultUser() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && smartiqProManager.isIQProFeatureAvailable();
    }

    private boolean isAllowAppStoreEnabled() {
        try {
            // Any nonzero stored value counts as enabled.
            return (0 != Settings.Global.getInt(getContext().getContentResolver(), "iq_pro_launcher_allow_app_store"));
        } catch (Settings.SettingNotFoundException e) {
            Log.d("InstalledAppsSettingsProvider", "Failed to find AllowAppStore setting value to read!");
        }
        // Reached only when the setting is missing, so an unset setting means allowed.
        return true;
    }

    private boolean setAllowAppStoreEnabled(boolean enabled) {
        return Settings.Global.putInt(getContext().getContentResolver(),
                "iq_pro_launcher_allow_app_store",
                enabled ? 1 : 0);
    }
}
