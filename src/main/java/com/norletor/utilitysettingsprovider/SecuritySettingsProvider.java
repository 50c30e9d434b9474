/*
 * Builds the security section of settings: a lockdown action whose label follows the current
 * lockdown state, a password-visibility toggle, certificate actions, inactivity sign-out and
 * auto-login options, and a board clean-up policy with checkboxes for what to reset. Values live
 * in AdvancedSettings and in Android System and Global settings, not in the provider. The policy
 * and the checkboxes are kept consistent: clearing the last checked box switches the policy to
 * keep-signed-in, which unchecks and disables every box, and leaving that policy checks and
 * enables them again. onCreate must run first, since it builds every field and the checkbox list
 * the other methods use.
 */
package com.norletor.utilitysettingsprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTPersistenceSettings;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.beta.IBetaFeatureObserver;
import com.norletor.commonframework.iqpro.SMARTIQProManager;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettingsProvider extends BaseSMARTSettingProvider {
    private static final String BOARD_RESET_POLICY_KEY = "board_reset_policy_key";
    private static final String LOCKDOWN_KEY = "lockdown_key";

    private static final String INSTALL_CERTS_KEY = "InstallCerts";
    private static final String SHOW_PASSWORD_KEY = "show_password_key";
    private static final String VIEW_CERTS_KEY = "ViewCerts";
    private static final String VIEW_TRUSTED_CERTS_KEY = "ViewTrustedCerts";
    private static final String INSTALL_CERT_ACTION = "com.norletor.credentials.INSTALL_CERTIFICATE";
    private static final String VIEW_USER_CREDENTIALS = "com.android.settings.USER_CREDENTIALS";
    private static final String VIEW_TRUSTED_CREDENTIALS = "com.android.settings.TRUSTED_CREDENTIALS";

    private static final String BROWSER_RESET_KEY = "browser_reset_key";
    private static final String OTHER_APP_RESET_KEY = "other_app_reset_key";
    private static final String LAUNCHER_PRO_RESTORE_KEY = "launcher_pro_restore_key";
    private static final String INACTIVITY_SIGN_OUT_KEY = "inactivity_sign_out";
    private static final String ENABLE_AUTO_LOGIN_KEY = "enable_auto_login_key";

    private static final String LOCK_DOWN_CHANGE_ACTION = "norletor.action.common_settings_ui.lockdown_change";
    private static final String INACTIVITY_SIGN_OUT_DELAY = "inactivity_sign_out_delay";
    private static final String AUTO_LOGIN_KEY = "com.norletor.enableAutoLogin";
    private static final String CLEAN_UP_THIRD_PARTY_APPS_KEY = "clean_up_third_party_apps";
    /**
     * CLEANUP_POLICY_DISABLED is the fallback used whenever the stored policy is read;
     * CLEANUP_POLICY_KEEP_SIGNED_IN is the policy tied to every clean-up checkbox being off.
     */
    private static final int CLEANUP_POLICY_DISABLED = 0;
    private static final int CLEANUP_POLICY_KEEP_SIGNED_IN = -2;

    private SMARTPersistenceSettings persistenceSettings;
    private FieldInfoResource fieldLockdown;
    private FieldInfoResource fieldCleanUpPolicy;
    /**
     * Read once in onCreate; it decides whether the IQ Pro restore checkbox exists and whether its
     * setting counts in isAllCleanUpDisabled.
     */
    private boolean isIqProLauncherEnabled;
    private FieldInfo fieldRestoreLauncherIqPro;
    /**
     * Checkboxes that are hidden, disabled and toggled as a group; holds two fields, or three when
     * the IQ Pro restore box was added.
     */
    private List<FieldInfo> cleanUpFieldCheckBoxes;
    private FieldInfoResource fieldInactivitySignOut;
    private FieldInfoResource fieldEnableAutoLogin;

    /**
     * Resource IDs written by updateLockdownState; they stay 0 until it runs, so it must come
     * before fieldLockdown is built.
     */
    int lockdownNameId;
    int lockdownSummaryId;

    public SecuritySettingsProvider() {
        super(R.string.provider_display_name_security);
    }

    @Override
    protected boolean isDisabledSection() {
        // hide each of the fields separately instead of the whole section
        updateCleanUpVisibility();
        // Returning false keeps the section visible for every user, and each call refreshes the
        // clean-up fields' visibility as a side effect.
        return false;
    }

    @Override
    protected String getCategoryID() {
        return "system";
    }

    @Override
    public boolean onCreate() {
        super.onCreate();

        persistenceSettings = new SMARTPersistenceSettings(getContext());
        // Init SMARTIQProManager to check if IQ Pro Launcher app is enabled
        SMARTIQProManager smartIQProManager = new SMARTIQProManager(getContext());
        // Cached for the provider's lifetime, unlike isInactivitySignOutEnabled and
        // isAutoSignInEnabled, which query a new manager each time.
        isIqProLauncherEnabled = smartIQProManager.checkIQProLauncherEnabled();
        setProviderLockdownBehavior(LockdownBehavior.Accessible);

        updateLockdownState();

        fieldLockdown = addField(FieldInfo.Type.Action, LOCKDOWN_KEY, lockdownNameId).
                withSummary(lockdownSummaryId).
                addSimpleOption("action", "norletor.action.common_settings_ui.start_lockdown").
                withDisplayType("intentaction").
                withLockdownBehavior(LockdownBehavior.Accessible);

        addField(FieldInfo.Type.Boolean, SHOW_PASSWORD_KEY, R.string.make_passwords_visible);

        addField(FieldInfo.Type.Action, INSTALL_CERTS_KEY, R.string.install_certs_label).
                addSimpleOption("action", INSTALL_CERT_ACTION).
                withDisplayType("intentaction").
                withLockdownBehavior(LockdownBehavior.Invisible);

        addField(FieldInfo.Type.Action, VIEW_CERTS_KEY, R.string.view_certs_label).
                addSimpleOption("action", VIEW_USER_CREDENTIALS).
                withDisplayType("intentaction").
                withLockdownBehavior(LockdownBehavior.Invisible);

        addField(FieldInfo.Type.Action, VIEW_TRUSTED_CERTS_KEY, R.string.view_trusted_certs_label).
                addSimpleOption("action", VIEW_TRUSTED_CREDENTIALS).
                withDisplayType("intentaction").
                withLockdownBehavior(LockdownBehavior.Invisible);

        fieldInactivitySignOut = addField(FieldInfo.Type.Choice, INACTIVITY_SIGN_OUT_KEY,
                R.string.automatically_inactivity_log_out_label);
        // Visibility is set here and recomputed only when the observed beta feature changes.
        fieldInactivitySignOut.setFlag(SettingsContract.FieldFlag.Invisible, !isInactivitySignOutEnabled());

        fieldEnableAutoLogin = addField(FieldInfo.Type.Boolean, ENABLE_AUTO_LOGIN_KEY, R.string.enable_auto_login);
        // Auto-login visibility is evaluated only here, at creation.
        fieldEnableAutoLogin.setFlag(SettingsContract.FieldFlag.Invisible, !isAutoSignInEnabled());

        fieldCleanUpPolicy = addField(FieldInfo.Type.Choice, BOARD_RESET_POLICY_KEY,
                R.string.reset_board_policy_label, R.string.board_reset_section);

        FieldInfo fieldCleanUpBrowser = addField(FieldInfo.Type.Boolean, BROWSER_RESET_KEY,
                R.string.reset_browser_label, R.string.board_reset_section)
                .withSummary(R.string.reset_browser_summary)
                .withDisplayType("checkbox");

        // When IQ Pro is off, fieldRestoreLauncherIqPro stays null and the null check below leaves
        // it out of the checkbox group.
        if (isIqProLauncherEnabled) {
            fieldRestoreLauncherIqPro = addField(FieldInfo.Type.Boolean, LAUNCHER_PRO_RESTORE_KEY,
                    R.string.restore_launcher_iq_pro_label, R.string.board_reset_section)
                    .withSummary(R.string.restore_launcher_iq_pro_summary)
                    .withDisplayType("checkbox");
        }

        FieldInfo fieldCleanUpApps = addField(FieldInfo.Type.Boolean, OTHER_APP_RESET_KEY,
                R.string.reset_apps_label, R.string.board_reset_section)
                .withSummary(R.string.reset_apps_summary)
                .withDisplayType("checkbox");

        cleanUpFieldCheckBoxes = new ArrayList<>();
        cleanUpFieldCheckBoxes.add(fieldCleanUpBrowser);
        if (fieldRestoreLauncherIqPro != null) {
            cleanUpFieldCheckBoxes.add(fieldRestoreLauncherIqPro);
        }
        cleanUpFieldCheckBoxes.add(fieldCleanUpApps);

        // Runs before isAllCleanUpDisabled so that a stored keep-signed-in policy first clears the
        // IQ Pro restore flag, which would otherwise count as a selected clean-up option.
        refreshIqProCleanupFieldsOnDisabledPolicy();

        // no clean-up option selected: disable the checkboxes and keep users signed in
        if (isAllCleanUpDisabled()) {
            setAllCleanUpDisabled(true);
            // With nothing selected and isSelected false, this writes the keep-signed-in policy
            // and notifies the policy field.
            updateBoardCleanUpPolicy(false);
        }

        updateCleanUpVisibility();
        setIconResource(R.drawable.ic_security);

        IntentFilter filter = new IntentFilter(INSTALL_CERT_ACTION);
        // Listens for INSTALL_CERT_ACTION, the same action string the install-certificates field
        // carries, and opens the platform certificate installer for it.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent installCert = new Intent("android.credentials.INSTALL_AS_USER");
                // From Android 11 the installer is a fragment shown inside the Settings sub-screen
                // activity; older releases start the cert installer activity directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    installCert.setClassName("com.android.settings", "com.android.settings.SubSettings");
                    installCert.putExtra(":settings:show_fragment",
                            "com.android.settings.security.InstallCertificateFromStorage");
                } else {
                    installCert.setClassName("com.android.certinstaller", "com.android.certinstaller.CertInstallerMain");
                }
                // Needed because the activity is started from a non-activity context.
                installCert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    installCert.putExtra("install_as_uid", 1010);
                }
                getContext().startActivity(installCert);
            }
        }, filter);

        // Registered after fieldLockdown exists, because its callbacks call updateLockdownStrings.
        startLockdownTracking();

        // Re-reads the lockdown state and sends name and summary change notifications for the
        // lockdown field.
        updateLockdownStrings();

        observeBetaFeature();

        return true;
    }

    private void updateCleanUpVisibility() {
        // Same condition the cloud section uses to disable itself; here only the clean-up policy
        // and its checkboxes are hidden.
        boolean isHidden = CommonFrameworkUtils.isNoIqEnabled(getContext()) || !SettingsProviderUtils.isDefaultUser();
        fieldCleanUpPolicy.setFlag(SettingsContract.FieldFlag.Invisible, isHidden);

        for (int i = 0; i < cleanUpFieldCheckBoxes.size(); i++) {
            cleanUpFieldCheckBoxes.get(i).setFlag(SettingsContract.FieldFlag.Invisible, isHidden);
        }
    }

    /**
     * The default user observes the shared lockdown URI and rebroadcasts each change to all users;
     * other users refresh on that broadcast, so every user's lockdown label follows the same
     * state.
     */
    private void startLockdownTracking() {
        if (SettingsProviderUtils.isDefaultUser()) {
            ContentObserver lockdownObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // Forwards to the two-argument overload with a null URI, so both callback
                    // forms refresh and rebroadcast.
                    super.onChange(selfChange , null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    updateLockdownStrings();

                    getContext().sendBroadcastAsUser(new Intent(LOCK_DOWN_CHANGE_ACTION), UserHandle.ALL);
                }
            };

            // The true argument also reports changes to URIs below the lockdown URI.
            getContext().getContentResolver().registerContentObserver(LockdownSharedData.getLockdownChangeUri(),
                    true, lockdownObserver);
        } else {
            BroadcastReceiver onLockdownChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateLockdownStrings();
                }
            };

            getContext().registerReceiver(onLockdownChange, new IntentFilter(LOCK_DOWN_CHANGE_ACTION));
        }
    }

    @Override
    public Object getFieldValue(String fieldID) {
        Log.d("SecuritySettings", "getFieldValue("+fieldID+")");

        if (BOARD_RESET_POLICY_KEY.equals(fieldID)) {
            // The policy is returned as an int, CLEANUP_POLICY_DISABLED when none is stored.
            return AdvancedSettings.getCleanupPolicy(getContext(), CLEANUP_POLICY_DISABLED);
        } else if (BROWSER_RESET_KEY.equals(fieldID)) {
            return AdvancedSettings.isResetBrowser(getContext(), false);
        } else if (OTHER_APP_RESET_KEY.equals(fieldID)) {
            return AdvancedSettings.isResetOtherApps(getContext(), false);
        } else if (LAUNCHER_PRO_RESTORE_KEY.equals(fieldID)) {
            return AdvancedSettings.isRestoreLauncherIqPro(getContext(), false);
        } else if (SHOW_PASSWORD_KEY.equals(fieldID)) {
            // A missing setting defaults to 1, so passwords read as visible.
            return Settings.System.getInt(getContext().getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1) != 0;
        } else if (INACTIVITY_SIGN_OUT_KEY.equals(fieldID)) {
            // -1 is the value reported when no sign-out delay is stored.
            return getGlobalIntOption(INACTIVITY_SIGN_OUT_DELAY, -1);
        } else if (ENABLE_AUTO_LOGIN_KEY.equals(fieldID)) {
            // Reads false whenever personalization is off, whatever value is stored.
            return persistenceSettings.isIqEnabled() && getGlobalIntOption(AUTO_LOGIN_KEY, 0) != 0;
        }

        return null;
    }

    private void updateLockdownState() {
        boolean lockdown = LockdownSharedData.isLocked(getContext());

        Log.d("SecuritySettings", "Updating lockdown UI "+lockdown);

        // When locked, the field offers to unlock; otherwise it offers to lock.
        lockdownNameId = lockdown ? R.string.lockdown_unlock_name : R.string.lockdown_lock_name;
        lockdownSummaryId = lockdown ? R.string.lockdown_unlock_summary : R.string.lockdown_lock_summary;
    }

    private void updateLockdownStrings() {
        updateLockdownState();

        // updateLockdownState must run first, so that these read the new IDs and not the previous
        // ones.
        fieldLockdown.setName(lockdownNameId);
        fieldLockdown.withSummary(lockdownSummaryId);

        notifyFieldChanged(fieldLockdown.getID(), VariableFieldAttr.Name);
        notifyFieldChanged(fieldLockdown.getID(), VariableFieldAttr.Summary);
    }

    @Override
    public boolean setFieldValue(String fieldID, Object newValue) {
        Log.d("SecuritySettings", "setFieldValue("+fieldID+")");
        if (BOARD_RESET_POLICY_KEY.equals(fieldID)) {
            // Option values are strings from the values array and are parsed to the int policy.
            setBoardCleanUpPolicy(Integer.parseInt(newValue.toString()));
        } else if (BROWSER_RESET_KEY.equals(fieldID)) {
            AdvancedSettings.setResetBrowser(getContext(), (boolean)newValue);
            // Stores the checkbox first, so that unchecking the last selected box then switches
            // the policy to keep-signed-in.
            updateBoardCleanUpPolicy((boolean)newValue);
        } else if (OTHER_APP_RESET_KEY.equals(fieldID)) {
            // Also mirrors the choice into the global third-party clean-up key as 1 or 0.
            setCleanUpThirdPartyAppsValue(newValue);
            AdvancedSettings.setResetOtherApps(getContext(), (boolean)newValue);
            updateBoardCleanUpPolicy((boolean)newValue);
        } else if (LAUNCHER_PRO_RESTORE_KEY.equals(fieldID)) {
            AdvancedSettings.setRestoreLauncherIqPro(getContext(), (boolean) newValue);
            updateBoardCleanUpPolicy((boolean) newValue);
        } else if (SHOW_PASSWORD_KEY.equals(fieldID)) {
            setIntOption(Settings.System.TEXT_SHOW_PASSWORD, ((boolean)newValue) ? 1 : 0);
        } else if (INACTIVITY_SIGN_OUT_KEY.equals(fieldID)) {
            // A null choice stores -1, the same value getFieldValue reports when unset.
            setGlobalIntOption(INACTIVITY_SIGN_OUT_DELAY, newValue != null ? Integer.parseInt(newValue.toString()) : -1);
        } else if (ENABLE_AUTO_LOGIN_KEY.equals(fieldID)) {
            setGlobalIntOption(AUTO_LOGIN_KEY, ((boolean)newValue) ? 1 : 0);
        }

        // Returns true for every field ID, including ones not handled above.
        return true;
    }

    private void setCleanUpThirdPartyAppsValue(Object value) {
        setGlobalIntOption(CLEAN_UP_THIRD_PARTY_APPS_KEY, (boolean) value ? 1 : 0);
    }

    /**
     * Acts only on an uncheck that leaves nothing selected. Example: browser checked, apps
     * unchecked, user unchecks browser; isAllCleanUpDisabled is now true and isSelected false, so
     * the policy becomes keep-signed-in and every box is disabled. Checking a box never changes
     * the policy here.
     */
    private void updateBoardCleanUpPolicy(boolean isSelected) {
        if (isAllCleanUpDisabled() && !isSelected) {
            setBoardCleanUpPolicy(CLEANUP_POLICY_KEEP_SIGNED_IN);

            notifyFieldChanged(fieldCleanUpPolicy.getID(), VariableFieldAttr.Value);
        }
    }

    private void setBoardCleanUpPolicy(int policy) {
        // Read before the write so that leaving keep-signed-in can be detected; the checkboxes
        // change only when setCleanupPolicy reports success. Example: previous keep-signed-in, new
        // policy 0, so the browser and app resets are turned on and the boxes enabled. A switch
        // between two other policies leaves the checkboxes alone.
        int prevPolicy = AdvancedSettings.getCleanupPolicy(getContext(), CLEANUP_POLICY_DISABLED);
        if (AdvancedSettings.setCleanupPolicy(getContext(), policy)) {
            Log.d("SecuritySettings", "set BoardCleanUpPolicy (sec): " + policy);
            if (policy == CLEANUP_POLICY_KEEP_SIGNED_IN)
                setAllCleanUpDisabled(true);
            else if (prevPolicy == CLEANUP_POLICY_KEEP_SIGNED_IN)
                setAllCleanUpDisabled(false);
        }
    }

    /**
     * True when browser and app resets are off and, only when IQ Pro is enabled, the launcher
     * restore is off too; otherwise the restore setting is ignored.
     */
    private boolean isAllCleanUpDisabled() {
        boolean isDisabled = isHomeCleanupFieldsDisabled();
        if (isIqProLauncherEnabled) {
            isDisabled = isDisabled && !AdvancedSettings.isRestoreLauncherIqPro(getContext(), false);
        }

        return isDisabled;
    }

    private boolean isHomeCleanupFieldsDisabled() {
        return !AdvancedSettings.isResetBrowser(getContext(), false) &&
                !AdvancedSettings.isResetOtherApps(getContext(), false);
    }

    /**
     * Unchecks the IQ Pro restore option if the current policy is CLEANUP_POLICY_KEEP_SIGNED_IN.
     */
    private void refreshIqProCleanupFieldsOnDisabledPolicy() {
        Log.d("SecuritySettings", "refreshIqProCleanupFieldsOnDisabledPolicy");
        if (!isIqProLauncherEnabled) {
            // IQ Pro is disabled, we don't need to refresh anything.
            return;
        }

        int policy = AdvancedSettings.getCleanupPolicy(getContext(), CLEANUP_POLICY_DISABLED);
        if (policy == CLEANUP_POLICY_KEEP_SIGNED_IN) {
            AdvancedSettings.setRestoreLauncherIqPro(getContext(), false);
        }
    }

    /**
     * true unchecks and disables every clean-up box; false checks and enables them all. Flags and
     * Value are both notified per box so the UI reloads the enabled state and the stored value
     * together.
     */
    private void setAllCleanUpDisabled(boolean flag) {
        Log.d("SecuritySettings", "set All clean up CheckBoxes are Disabled: " + flag);
        setHomeCleanupDisabled(flag);
        setIqProCleanupDisabled(flag);

        for (FieldInfo fi : cleanUpFieldCheckBoxes) {
            fi.setFlag(SettingsContract.FieldFlag.Disabled, flag);

            notifyFieldChanged(fi.getID(), VariableFieldAttr.Flags);
            notifyFieldChanged(fi.getID(), VariableFieldAttr.Value);
        }
    }

    private void setHomeCleanupDisabled(boolean flag) {
        AdvancedSettings.setResetBrowser(getContext(), !flag);
        AdvancedSettings.setResetOtherApps(getContext(), !flag);

        // Keeps the global third-party key in step with the reset-other-apps setting, as
        // setCleanUpThirdPartyAppsValue does for a single toggle.
        setGlobalIntOption(CLEAN_UP_THIRD_PARTY_APPS_KEY, flag ? 0 : 1);
    }

    private void setIqProCleanupDisabled(boolean flag) {
        // Does nothing when IQ Pro is off, so the stored restore setting is left untouched.
        if (isIqProLauncherEnabled) {
            AdvancedSettings.setRestoreLauncherIqPro(getContext(), !flag);
        }
    }

    private boolean isPersonalizationEnabled() {
        return persistenceSettings.isIqEnabled();
    }

    private boolean isInactivitySignOutEnabled() {
        // A new manager is queried on each call, so the result follows the launcher's current
        // state rather than the value cached in onCreate.
        SMARTIQProManager manager = new SMARTIQProManager(getContext());
        boolean enabled = isPersonalizationEnabled() &&
                BetaFeatureHelper.isFeatureEnabled(getContext(), INACTIVITY_SIGN_OUT_DELAY) &&
                !manager.checkIQProLauncherEnabled();
        Log.d("SecuritySettings", "isInactivitySignOutEnabled "+enabled);
        return enabled;
    }

    private boolean isAutoSignInEnabled() {
        SMARTIQProManager manager = new SMARTIQProManager(getContext());

        boolean enabled = isPersonalizationEnabled() &&
                !manager.checkIQProLauncherEnabled();
        Log.d("SecuritySettings", "isAutoSignInEnabled "+enabled);
        return enabled;
    }

    private void observeBetaFeature() {
        try {
            // On each state change the field's visibility is recomputed without a change
            // notification, and turning the feature off resets the stored delay to -1.
            BetaFeatureHelper.observeFeature(getContext(), INACTIVITY_SIGN_OUT_DELAY, new Handler(), new IBetaFeatureObserver() {
                @Override
                public void onBetaFeatureState(String featureName, boolean enabled, boolean selfChange) {
                    fieldInactivitySignOut.setFlag(SettingsContract.FieldFlag.Invisible, !isInactivitySignOutEnabled());
                    if (!enabled) {
                        setGlobalIntOption(INACTIVITY_SIGN_OUT_DELAY,-1);
                    }
                }
            });
        } catch (SecurityException e) {
            // When observing is refused, the field keeps the visibility set in onCreate.
            Log.e("SecuritySettings", "Can't observe Beta features for observeBetaFeature:"+e);
        }
    }

    @Override
    protected int getPriorityInCategory() {
        return 700;
    }

    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fieldID) {
        if (fieldID.equals(BOARD_RESET_POLICY_KEY)) {
            return buildOptions(R.array.board_reset_policy_entries, R.array.board_reset_policy_values);
        } else if (fieldID.equals(INACTIVITY_SIGN_OUT_KEY)) {
            return buildOptions(R.array.automatically_inactivity_log_out_entries, R.array.automatically_inactivity_log_out_values);
        }

        return super.getFieldOptions(fieldID);
    }

    private void setIntOption(String fieldId, int value) {
        Settings.System.putInt(getContext().getContentResolver(), fieldId, value);
    }

    /**
     * Pairs entries[i] as the label with values[i] as the option key by index, so both arrays are
     * expected to have the same length; the loop is bounded by values.
     */
    private List<SettingsExtendedOption> buildOptions(int valueStrings, int valueIds) {
        ArrayList<SettingsExtendedOption> options = new ArrayList<>();
        String[] entries = getContext().getResources().getStringArray(valueStrings);
        String[] values = getContext().getResources().getStringArray(valueIds);

        for (int i = 0; i < values.length; i++) {
            options.add(new BasicSettingOption(values[i], entries[i]));
        }

        return options;
    }

    private void setGlobalIntOption(String fieldId, int value) {
        Settings.Global.putInt(getContext().getContentResolver(), fieldId, value);
    }

    private int getGlobalIntOption(String fieldId, int defVal) {
        try {
            // Any exception while reading is logged and falls back to defVal, the same result as a
            // missing setting.
            return Settings.Global.getInt(getContext().getContentResolver(), fieldId, defVal);
        } catch (Exception e) {
            Log.e("SecuritySettings", "Failed to read global setting: "+fieldId);
        }
        return defVal;
    }
}
