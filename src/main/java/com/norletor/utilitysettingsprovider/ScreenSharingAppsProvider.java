/*
 * Exposes screen-casting settings as fields of a settings provider: getFieldValue and
 * setFieldValue map field ids onto Settings.Global keys, and executeAction handles the action
 * fields. Which fields exist depends on the device model and is decided once in onCreate. A picker
 * field switches between the screencast option fields and per-app action fields, and choosing an
 * installed app stores its package in Settings.Global and force-stops the other known casting
 * apps. For a downloadable app that is not installed, a confirmation dialog reports back through
 * StartDownloadReceiver into downloadAndInstallApp, which fetches a link on a background thread
 * and hands it to AppsManager, whose state callbacks then update the selection and post
 * notifications.
 */
package com.norletor.utilitysettingsprovider;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SMARTBuild;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.app.AppsManager;
import com.norletor.commonframework.app.State;
import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;
import com.norletor.commonframework.util.ScreenShare;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo.Type;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.utilitysettingsprovider.screencastingapps.AppDownloader;
import com.norletor.utilitysettingsprovider.screencastingapps.CastingAppInfo;
import com.norletor.utilitysettingsprovider.util.DialogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements AppDownloader so that StartDownloadReceiver can call downloadAndInstallApp on this
 * provider through that interface only.
 */
public class ScreenSharingAppsProvider extends BaseSMARTSettingProvider implements AppDownloader {
    /**
     * Content URI of a separate provider; the kill action sends an empty update to it, so what
     * actually happens is decided on that side.
     */
    private static final Uri SCREENCAST_RESET_URI = Uri.parse("content://com.norletor.smartscreencast.settings.provider/Settings/restart_screencast_app");
    private final static String TAG = "SharingAppsProvider";
    /**
     * Used both as field id and as Settings.Global key; its value is only read on one model, see
     * isDisconnectFromWifiEnabled.
     */
    private static final String MIRACAST_DISCONNECT_WIFI = "com.norletor.screencast.miracast_disconnect_wifi";
    private static final String MIRACAST_AUTO_DISCONNECT = "miracast_exclusive";
    /**
     * The display text doubles as field id and Settings.Global key, so changing this string moves
     * the stored value to a different key.
     */
    private static final String PERFORMANCE_LOGGING = "Enable performance collecting";
    private static final String SMART_MIRROR_DOWNLOAD_LINK_REQUEST_URL = "https://downloads.vendor.example/resources/smartmirror/";
    //Settings
    private static final String FIELD_REQUIRE_PERMISSION = "require_permission";
    /**
     * Field id and storage key differ here: the field is exposed as FIELD_REQUIRE_PERMISSION while
     * its value lives under this key.
     */
    private static final String REQUIRE_PERMISSION = "prompt_before_automatically_screen_share";
    /**
     * Each FIELD_ constant below is matched in getFieldValue and setFieldValue and translated to
     * its setting key; for these pairs the two strings are equal.
     */
    private static final String SETTING_USE_WEB_PLAYER = "use_web_player";
    private static final String FIELD_USE_WEB_PLAYER = "use_web_player";
    private static final String FIELD_AIRPLAY_ENABLED = "airplay_enabled";
    private static final String AIRPLAY_ENABLED_SETTING = "airplay_enabled";
    private static final String FIELD_CHROMECAST_ENABLED = "chromecast_enabled";
    private static final String CHROMECAST_ENABLED_SETTING = "chromecast_enabled";
    private static final String FIELD_MIRACAST_ENABLED = "miracast_enabled";
    private static final String MIRACAST_ENABLED_SETTING = "miracast_enabled";
    /**
     * Used as both field id and setting key; the field is only added in developer mode, but reads
     * and writes for this id are answered on every model.
     */
    private static final String RESTART_ON_BONJOUR_FAIL = "com.norletor.screencast.restart_on_bonjour_failure";
    private static final String KILL_SCREENCAST_APP = "kill_screencast_app";
    //Internals
    private static final String SCREENCASTING_APP_LIST = "ScreenshareAppList";

    /**
     * Hidden field and Settings.Global key holding the chosen casting app's package; when empty,
     * getSelectedAppPackage falls back to an installed app without storing it.
     */
    private static final String APP_SELECTED_PACKAGE = "SelectedPackage";
    /**
     * Hidden field with no stored value; getFieldValue derives it from the selected package's
     * activity in castingApps.
     */
    private static final String APP_SELECTED_ACTIVITY = "SelectedPackageActivity";

    /**
     * Writing any value to this hidden field through setFieldValue calls resetUI, which closes the
     * app list and shows the option fields again.
     */
    private static final String SCREENCASTING_APP_TAB_RESET = "ScreenshareTabReset";
    /**
     * Field ids of the per-app action fields; they are also the keys of mapFieldPackage.
     */
    private static final String APP_SMART_SCREEN_SHARE = "app_screenshare";
    private static final String APP_SMART_MIRROR = "app_smart_mirror";

    //Fields
    private static final String FIELD_SCREENCASTING_APP_LIST = "ScreenshareApp";


    private AppsManager appsManager;
    /**
     * Keyed by package name; filled by initAppsData, which onCreate runs before initCastingApps
     * iterates this map.
     */
    private final Map<String, CastingAppInfo> castingApps = new HashMap<>();

    /**
     * Only assigned on models where isAppsListAvailable is true; updateSharingAppFields and
     * hideScreenShareFields dereference it.
     */
    private FieldInfoResource fieldDefaultApp;
    /**
     * Maps an action field id to a package name, giving the two-step lookup fieldId -> package ->
     * CastingAppInfo used by executeAction and getFieldOptions.
     */
    private final Map<String, String> mapFieldPackage = new HashMap<>();
    /**
     * Fields shown while the app list is closed; the picker is added first, so it is the first
     * element.
     */
    private final List<FieldInfoResource> screenCastFields = new ArrayList<>();
    /**
     * Per-app action fields; they start invisible and are shown only while the app list is open.
     */
    private final List<FieldInfoResource> appsFields = new ArrayList<>();
    /**
     * Set in executeAction before the download dialog and read later by downloadAndInstallApp and
     * onAppStateChanged; until it is set, the state callback ignores every app and
     * downloadAndInstallApp does nothing.
     */
    private CastingAppInfo downloadingApp;
    /**
     * Created lazily as a single-thread executor, so download requests run one at a time, in the
     * order they arrive.
     */
    private Executor executor;
    private Handler handler = new Handler();

    /**
     * Passes the section's display-name resource to the base provider.
     */
    public ScreenSharingAppsProvider() {
        super(R.string.display_name_screencast_section);
    }

    /**
     * Builds the field set in a fixed order: the picker first, then apps data (which
     * initCastingApps needs), the hidden storage fields, the per-app fields and finally the option
     * fields, with model checks deciding which blocks run.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        setIconResource(R.drawable.screencast_settings_icon);

        // The picker exists only on models with the apps list; elsewhere fieldDefaultApp stays
        // null.
        if (isAppsListAvailable()) {
            fieldDefaultApp = addField(Type.Action, FIELD_SCREENCASTING_APP_LIST, R.string.default_screen_share_app);
            screenCastFields.add(fieldDefaultApp);
        }

        // Binds to the apps service and registers the download receiver before any field can
        // trigger an action.
        initAppsManager();
        initAppsData();

        // These hidden storage fields are added on every model, so the selected package and
        // activity can always be read through getFieldValue.
        addField(Type.String, APP_SELECTED_PACKAGE, 0).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(Type.String, APP_SELECTED_ACTIVITY, 0).setFlag(SettingsContract.FieldFlag.Invisible, true);

        if (isAppsListAvailable()) {
            addField(Type.String, SCREENCASTING_APP_TAB_RESET, 0).setFlag(SettingsContract.FieldFlag.Invisible, true);
            addField(Type.String, SCREENCASTING_APP_LIST, 0).setFlag(SettingsContract.FieldFlag.Invisible, true);

            // On the model excluded by isScreencastAvailable no screen-share entry is added, and
            // the mirror entry is not downloadable there either, so appsFields stays empty on that
            // model.
            if(isScreencastAvailable()) {
                FieldInfoResource fieldAppScreenShare = addField(Type.Action, APP_SMART_SCREEN_SHARE,
                        R.string.app_smart_screen_share, R.string.installed_apps)
                        .withDisplayType("screenshare_app");
                appsFields.add(fieldAppScreenShare);

                fieldAppScreenShare.withIconResource(R.drawable.ic_screen_share);
                // Starts hidden; hideAppsFields reveals it when showAppsList(true) opens the list.
                fieldAppScreenShare.setFlag(SettingsContract.FieldFlag.Invisible, true);
            }
            initCastingApps();
        }

        if (isScreencastAvailable()) {
            initSmartScreencastOptions();
        }

        // Runs only on the model where screencast options are unavailable.
        if (SMARTBuild.MODEL == ModelType.iQM995) {
            ScreenShare.setCanSmartMirrorInstall(getContext());
        }

        return true;
    }

    /**
     * Adds the option fields, each appended to screenCastFields so that hideScreenShareFields can
     * hide or show them as one group; model-specific and developer-only fields are added only when
     * their checks pass.
     */
    private void initSmartScreencastOptions() {
        FieldInfoResource fieldPermission = addField(Type.Boolean, FIELD_REQUIRE_PERMISSION,
                R.string.require_permission)
                .withSummary(R.string.permission_summary);
        screenCastFields.add(fieldPermission);

        FieldInfoResource fieldAirPlay = addField(Type.Boolean, FIELD_AIRPLAY_ENABLED,
                R.string.airplay_enabled)
                .withSummary(R.string.airplay_summary);
        screenCastFields.add(fieldAirPlay);

        FieldInfoResource fieldGoogleCast = addField(Type.Boolean, FIELD_CHROMECAST_ENABLED,
                R.string.chromecase_enabled)
                .withSummary(R.string.chromecast_summary);
        screenCastFields.add(fieldGoogleCast);

        FieldInfoResource fieldMiracast = addField(Type.Boolean, FIELD_MIRACAST_ENABLED,
                R.string.miracast_enabled)
                .withSummary(R.string.miracast_summary);
        screenCastFields.add(fieldMiracast);

        // The default of false matches the default used when isPerformanceLoggingEnabled reads the
        // stored value.
        FieldInfoResource fieldPerformanceLogging = addField(Type.Boolean, PERFORMANCE_LOGGING,
                R.string.performance_logging).withDefault(false);
        screenCastFields.add(fieldPerformanceLogging);

        // Auto-disconnect is offered only on the models tested here; other models never get this
        // field, although getFieldValue still answers for its id.
        if (SMARTBuild.MODEL.isAMx() || SMARTBuild.MODEL == ModelType.iQH811) {
            FieldInfoResource fieldAutoDisconnect = addField(Type.Boolean, MIRACAST_AUTO_DISCONNECT,
                    R.string.autodisconnect_from_wifi).withSummary(R.string.autodisconnect_from_wifi_summary);
            screenCastFields.add(fieldAutoDisconnect);
        }

        if (SMARTBuild.MODEL == ModelType.iQV811) {
            FieldInfoResource fieldDisconnectWifi = addField(Type.Boolean, MIRACAST_DISCONNECT_WIFI,
                    R.string.miracast_disconnect).withSummary(R.string.miracast_disconnect_summary);
            screenCastFields.add(fieldDisconnectWifi);
        }

        // Handled in executeAction, which asks the screencast provider to restart its app.
        FieldInfoResource fieldKillApp = addField(Type.Action, KILL_SCREENCAST_APP, R.string.kill_screencast_app);
        screenCastFields.add(fieldKillApp);

        FieldInfoResource fieldUseWebPlayer = addField(Type.Boolean, FIELD_USE_WEB_PLAYER,
                R.string.use_web_player).withSummary(R.string.use_web_player_for_streaming);
        screenCastFields.add(fieldUseWebPlayer);

        // Developer mode is checked once at creation, so turning developer options on or off later
        // changes nothing until the provider is created again.
        if (isDeveloperEnabled()) {
            FieldInfoResource fieldBonjour = addField(Type.Boolean, RESTART_ON_BONJOUR_FAIL,
                    R.string.restart_on_bonjour_failure).withDefault(true);
            screenCastFields.add(fieldBonjour);
        }
    }

    /**
     * Adds a hidden action field for each downloadable casting app; with the data from
     * initAppsData only the mirror entry can qualify, and only on models where it was built as
     * downloadable.
     */
    private void initCastingApps() {
        for (CastingAppInfo app : castingApps.values()) {
            if (app.isDownloadable()) {
                FieldInfoResource fieldAppMirror = addField(Type.Action, app.getFieldId(), app.getNameResource(),
                        R.string.installed_apps).withDisplayType("screenshare_app");
                fieldAppMirror.setFlag(SettingsContract.FieldFlag.Invisible, true);

                fieldAppMirror.withIconResource(app.getIconResource());
                appsFields.add(fieldAppMirror);
            }
        }
    }

    private void initAppsManager() {

        // The receiver keeps a reference to this provider as its AppDownloader, so the dialog's
        // positive button leads back to downloadAndInstallApp.
        StartDownloadReceiver startDownloadReceiver = new StartDownloadReceiver(this);

        appsManager = new AppsManager();
        appsManager.setListener(new AppsManager.IAppsManagerListener() {

            @Override
            public void onServiceConnected() {
                Log.d(TAG, "onServiceConnected ScreenSharing apps service");
            }

            @Override
            public void onServiceDisconnected() {
                Log.d(TAG, "onServiceDisconnected ScreenSharing apps service");
            }

            @Override
            public void onAllAppsRequested(List<AppInfo> apps) {
            }

            @Override
            public void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) {
            }

            @Override
            public void onAppStateRequested(final AppInfo app) {
            }

            // Acts only on events for downloadingApp's package. INSTALLED selects it and refreshes
            // the fields, DELETED falls back to the screencast package, DOWNLOADING and ERROR only
            // post notifications, and any other state is ignored.
            @Override
            public void onAppStateChanged(final AppInfo appInfo) {
                Log.d(TAG, "onAppStateChanged appInfo " + appInfo.state + "  " + appInfo);

                if (downloadingApp != null && downloadingApp.getPackageName().equals(appInfo.app.packageName)) {
                    if (State.INSTALLED == appInfo.state) {
                        setStringInSettings(APP_SELECTED_PACKAGE, downloadingApp.getPackageName());
                        updateSharingAppFields(appsFields);
                        sendNotification(getString(R.string.settings), getContext().getResources().getString(
                                R.string.smart_mirror_downloaded,
                                getString(downloadingApp.getNameResource())));
                    }
                    if (State.DELETED == appInfo.state) {
                        // Fallback after the downloaded app is removed; unlike selectCastingApp,
                        // no other app is force-stopped here.
                        setStringInSettings(APP_SELECTED_PACKAGE, "com.norletor.smartscreencast");
                        updateSharingAppFields(appsFields);
                    }
                    if (State.DOWNLOADING == appInfo.state) {
                        sendNotification(R.string.settings, R.string.downloading_screen_mirror_app);
                    }
                    if (State.ERROR == appInfo.state) {
                        sendNotification(getString(R.string.settings), getContext().getString(R.string.couldnt_downloaded,
                                getString(downloadingApp.getNameResource())));
                    }
                }
            }
        });

        // The bind result is only logged.
        boolean bind = appsManager.bindToService(getContext().getApplicationContext());
        Log.d(TAG, "provider bind " + bind);

        // The action string matches the one startInstalling passes to DialogUtils.showDialog; that
        // is how the dialog's button press reaches StartDownloadReceiver.
        getContext().registerReceiver(startDownloadReceiver,
                new IntentFilter("com.norletor.smartscreencast.START_DOWNLOAD"));
    }

    /**
     * The mirror entry's request URL is the fixed base URL with the device serial appended, and
     * its downloadable flag is false on the model excluded by isScreencastAvailable. The
     * screencast entry has no request URL and is never downloadable.
     */
    private void initAppsData() {
        String downloadRequestUrl = SMART_MIRROR_DOWNLOAD_LINK_REQUEST_URL + Build.getSerial();
        castingApps.put("com.norletor.smartmirror", new CastingAppInfo(APP_SMART_MIRROR,
                "com.norletor.smartmirror", "com.norletor.smartmirror.MontageActivity", downloadRequestUrl,
                R.string.app_mirror, R.drawable.ic_mirror, (SMARTBuild.MODEL != ModelType.iQM995)));

        castingApps.put("com.norletor.smartscreencast", new CastingAppInfo(APP_SMART_SCREEN_SHARE,
                "com.norletor.smartscreencast", "com.norletor.smartscreencast.MainActivity", null,
                R.string.app_smart_screen_share, R.drawable.ic_screen_share, false));

        // Both ids are mapped even on models where their fields were never added.
        mapFieldPackage.put(APP_SMART_SCREEN_SHARE, "com.norletor.smartscreencast");
        mapFieldPackage.put(APP_SMART_MIRROR, "com.norletor.smartmirror");
    }

    private boolean isScreencastAvailable() {
        return SMARTBuild.MODEL != ModelType.iQM995;
    }

    /**
     * Returns null for unknown ids. Stored booleans default to true except require-permission,
     * which defaults to false; the picker returns a display name rather than a package.
     */
    @Override
    public Object getFieldValue(String fieldId) {
        Object result = null;
        Log.d(TAG, "getFieldValue:" + fieldId);
        if (fieldId.equals(PERFORMANCE_LOGGING)) {
            result = isPerformanceLoggingEnabled();
        } else if (fieldId.equals(MIRACAST_AUTO_DISCONNECT)) {
            result = isMiracastAutoDisconnectEnabled();
        } else if (fieldId.equals(MIRACAST_DISCONNECT_WIFI)) {
            result = isDisconnectFromWifiEnabled();
        } else if (fieldId.equals(FIELD_SCREENCASTING_APP_LIST)) {
            result = getSelectedAppName();
        } else if (fieldId.equals(FIELD_AIRPLAY_ENABLED)) {
            result = getBooleanSetting(AIRPLAY_ENABLED_SETTING, true);
        } else if (fieldId.equals(FIELD_MIRACAST_ENABLED)) {
            result = getBooleanSetting(MIRACAST_ENABLED_SETTING, true);
        } else if (fieldId.equals(FIELD_CHROMECAST_ENABLED)) {
            result = getBooleanSetting(CHROMECAST_ENABLED_SETTING, true);
        } else if (fieldId.equals(FIELD_REQUIRE_PERMISSION)) {
            result = getBooleanSetting(REQUIRE_PERMISSION, false);
        } else if (fieldId.equals(FIELD_USE_WEB_PLAYER)) {
            result = getBooleanSetting(SETTING_USE_WEB_PLAYER, true);
        } else if (fieldId.equals(RESTART_ON_BONJOUR_FAIL)) {
            result = getBooleanSetting(RESTART_ON_BONJOUR_FAIL, true);
        } else if (fieldId.equals(APP_SELECTED_PACKAGE)) {
            result = getSelectedAppPackage();
        } else if (fieldId.equals(APP_SELECTED_ACTIVITY)) {
            // With no stored or installed package the lookup key is "", which is not in
            // castingApps, so the result is null.
            CastingAppInfo app = castingApps.get(getSelectedAppPackage());
            result = (app != null) ? app.getActivity() : null;
        }
        return result;
    }

    public boolean isPerformanceLoggingEnabled() {
        return getBooleanFromGlobalSettings(getContext(), PERFORMANCE_LOGGING, false);
    }

    public boolean isMiracastAutoDisconnectEnabled() {
        return getBooleanFromGlobalSettings(getContext(), MIRACAST_AUTO_DISCONNECT, false);
    }

    public boolean isDisconnectFromWifiEnabled() {
        return isDisconnectFromWifiEnabled(getContext());
    }

    /**
     * Static so it can be called without a provider instance; on any model other than the one
     * checked it returns false whatever is stored.
     */
    public static boolean isDisconnectFromWifiEnabled(Context context) {
        boolean result = false;

        if (SMARTBuild.MODEL == ModelType.iQV811) {
            result = getBooleanFromGlobalSettings(context, MIRACAST_DISCONNECT_WIFI, false);
        }

        Log.d(TAG, "isDisconnectFromWifiEnabled:" + result);
        return result;
    }

    /**
     * Only a stored 1 counts as true; for example, a stored 2 reads as false, and a missing key
     * falls back to defVal.
     */
    private static boolean getBooleanFromGlobalSettings(Context context, String tag, boolean defVal) {
        return Settings.Global.getInt(context.getContentResolver(), tag, defVal ? 1 : 0) == 1;
    }

    /**
     * Unlike getBooleanFromGlobalSettings, any nonzero value counts as enabled here.
     */
    public boolean isDeveloperEnabled() {
        boolean result = Settings.Global.getInt(getContext().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        Log.d(TAG, "Dev mode is avalaible: " + result);
        return result;
    }

    /**
     * Boolean fields cast the value directly, so a non-Boolean value throws ClassCastException,
     * and a null value returns false without writing. The tab-reset id ignores the value, and
     * unknown ids return false.
     */
    @Override
    public boolean setFieldValue(String fieldId, Object value) {
        Log.d(TAG, "setFieldValue " + fieldId + " --> " + value);

        if (fieldId.equals(FIELD_REQUIRE_PERMISSION)) {
            return setBoolValue(REQUIRE_PERMISSION, (Boolean) value);
        } else if (fieldId.equals(FIELD_AIRPLAY_ENABLED)) {
            return setBoolValue(AIRPLAY_ENABLED_SETTING, (Boolean) value);
        } else if (fieldId.equals(FIELD_CHROMECAST_ENABLED)) {
            return setBoolValue(CHROMECAST_ENABLED_SETTING, (Boolean) value);
        } else if (fieldId.equals(FIELD_MIRACAST_ENABLED)) {
            return setBoolValue(MIRACAST_ENABLED_SETTING, (Boolean) value);
        } else if (fieldId.equals(PERFORMANCE_LOGGING)) {
            return setBoolValue(PERFORMANCE_LOGGING, (Boolean) value);
        } else if (fieldId.equals(MIRACAST_AUTO_DISCONNECT)) {
            return setBoolValue(MIRACAST_AUTO_DISCONNECT, (Boolean) value);
        } else if (fieldId.equals(MIRACAST_DISCONNECT_WIFI)) {
            return setBoolValue(MIRACAST_DISCONNECT_WIFI, (Boolean) value);
        } else if (fieldId.equals(FIELD_USE_WEB_PLAYER)) {
            return setBoolValue(SETTING_USE_WEB_PLAYER, (Boolean) value);
        } else if (fieldId.equals(RESTART_ON_BONJOUR_FAIL)) {
            return setBoolValue(RESTART_ON_BONJOUR_FAIL, (Boolean) value);
        } else if (fieldId.equals(SCREENCASTING_APP_TAB_RESET)) {
            return resetUI();
        }

        return false;
    }

    /**
     * Fixed position of this section among the providers of its category.
     */
    @Override
    protected int getPriorityInCategory() {
        return 300;
    }

    /**
     * Handles three kinds of action: the picker opens the app list; a per-app field selects the
     * app if it is installed, or otherwise starts the download dialog if the app is downloadable;
     * the kill field sends the reset update.
     */
    @Override
    protected void executeAction(String actionId, ContentValues parameters) {
        if (actionId.equals(FIELD_SCREENCASTING_APP_LIST)) {
            showAppsList(true);
        } else if (mapFieldPackage.containsKey(actionId)) {
            CastingAppInfo castingApp = castingApps.get(mapFieldPackage.get(actionId));
            // An app counts as installed only if it has a resolvable launch activity, see
            // isPackageInstalled.
            if (isPackageInstalled(getContext(), castingApp.getPackageName())) {
                selectCastingApp(castingApp);
            } else if (castingApp.isDownloadable()) {
                // The mirror entry is the only one in castingApps that can be downloadable, so on
                // this branch it is the same entry as castingApp.
                downloadingApp = castingApps.get("com.norletor.smartmirror");
                startInstalling();
            }
        } else if (actionId.equals(KILL_SCREENCAST_APP)) {
            Log.d(TAG, "Reset screencast action from screencasting apps provider");
            // Sends empty values with no selection; the effect is decided entirely by the provider
            // behind the URI.
            getContext().getContentResolver().update(SCREENCAST_RESET_URI, new ContentValues(), null, null);
        }
    }

    /**
     * Option refreshes are needed because getFieldOptions computes "selected" from the stored
     * package, and the picker's value refresh is needed because getSelectedAppName depends on it
     * too. Needs fieldDefaultApp to be non-null.
     */
    private void updateSharingAppFields(List<FieldInfoResource> appsFields) {
        for (FieldInfoResource field : appsFields) {
            notifyFieldChanged(field.getID(), VariableFieldAttr.Options);
        }
        notifyFieldChanged(fieldDefaultApp.getID(), VariableFieldAttr.Value);
    }

    /**
     * Stores the choice and notifies first, then force-stops every other package in castingApps;
     * for example, choosing the mirror package stops the screencast package.
     */
    private void selectCastingApp(CastingAppInfo castingAppInfo) {
        setStringInSettings(APP_SELECTED_PACKAGE, castingAppInfo.getPackageName());
        updateSharingAppFields(appsFields);

        String selectedPackage = castingAppInfo.getPackageName();
        for (String app : castingApps.keySet()) {
            if (!selectedPackage.equals(app)) {
                killApp(app);
            }
        }
    }

    /**
     * Any exception, such as a missing permission, is logged and swallowed, so the loop in
     * selectCastingApp goes on with the next package.
     */
    private void killApp(String packageName) {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.forceStopPackage(packageName);
            Log.d(TAG, "Killing app during changing screen sharing app, killing app: " + packageName);
        } catch (Exception e) {
            Log.e(TAG, "Killing screencasting app error " + packageName, e);
        }
    }

    /**
     * Shows the download confirmation and passes the broadcast action that StartDownloadReceiver
     * is registered for, so the dialog's answer comes back as a broadcast instead of a direct
     * callback.
     */
    private void startInstalling() {
        DialogUtils.showDialog(getContext(), 0,
                getContext().getString(R.string.downloading_screen_mirror_app),
                getContext().getString(R.string.it_can_take_time), true,
                getContext().getString(R.string.start_download), true,
                getContext().getString(R.string.cancel), true, "com.norletor.smartscreencast.START_DOWNLOAD");
    }

    /**
     * The network request runs on the executor because Android throws NetworkOnMainThreadException
     * for network access on the main thread, where broadcast receivers run.
     */
    @Override
    public void downloadAndInstallApp() {
        if (downloadingApp != null) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(() -> {
                // downloadingApp is read when the task runs, not when it is submitted, so a later
                // executeAction can change which entry is used.
                String link = requestDownloadLink(downloadingApp.getRequestDownloadUrl());
                // Accepts http and https URLs only; the empty string returned on every failure
                // path is rejected here.
                if (URLUtil.isNetworkUrl(link)) {
                    App app = new App(downloadingApp.getFieldId(), downloadingApp.getPackageName(), false, link);
                    boolean install = appsManager.install(app);
                    Log.d(TAG, "install result: " + install + ", link: " + link);
                } else {
                    Log.e(TAG, "Requested link is wrong: '" + link + "'");
                }
            });
        }
    }

    private String requestDownloadLink(String requestUrl) {

        String result = "";
        try {
            URL url = new URL(requestUrl);
            // If the request URL is not https, this cast throws and the outer catch leaves the
            // result empty.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.connect();

            StringBuilder jsonLink = new StringBuilder();
            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case 400:
                    Log.d(TAG, "Serial Number not found, responseCode: " + responseCode + ", from Url " + requestUrl);
                    return "";
                case 200:
                    break;
                default:
                    Log.w(TAG, "Error responseCode " + responseCode + ", from Url " + requestUrl);
                    return "";
            }

            // A read error is only logged here; parsing the partial or empty text below then
            // throws a JSONException, which the outer catch handles.
            try (InputStream responseStream = conn.getInputStream();
                 BufferedReader streamReader = new BufferedReader(new InputStreamReader(responseStream))) {
                String inputStr;
                // Lines are joined without separators, which is harmless for JSON but would merge
                // text that spans line breaks.
                while ((inputStr = streamReader.readLine()) != null) {
                    jsonLink.append(inputStr);
                }
            } catch (Exception err) {
                Log.e(TAG, "Exception in receiving link for SmartMirror");
            }

            String json = jsonLink.toString();
            Log.d(TAG, "Requested link, json: " + json);
            JSONObject object = new JSONObject(json);
            // getString throws if the key is missing, so a reply without "status" yields "".
            result = object.getString("status");
            Log.d(TAG, "Requested link:  " + result + ", from Url " + requestUrl);
        } catch (Exception err) {
            Log.e(TAG, "Exception in receiving link for SmartMirror", err);
        }

        if (!TextUtils.isEmpty(result)) {
            result = result.replace("http://", "https://");
            Log.d(TAG, "Replaced link http: into https: " + result);
        }
        return result;
    }

    /**
     * Maps the selected package to its label; an empty or unknown package shows the "none" string.
     */
    private String getSelectedAppName() {
        String selectedPackage = getSelectedAppPackage();
        if (selectedPackage.equals("com.norletor.smartscreencast")) {
            return getContext().getString(R.string.app_smart_screen_share);
        }
        if (selectedPackage.equals("com.norletor.smartmirror")) {
            return getContext().getString(R.string.app_mirror);
        }
        return getContext().getString(R.string.none);
    }

    /**
     * A stored package always wins. Otherwise the mirror is chosen if it is installed and the
     * model matches, then the screencast app if it is installed, else "". The fallback is not
     * written back to settings.
     */
    private String getSelectedAppPackage() {
        String selectedPackage = getStringFromSettings(APP_SELECTED_PACKAGE, "");
        if (TextUtils.isEmpty(selectedPackage)) {
            if (isPackageInstalled(getContext(), "com.norletor.smartmirror") &&
                    SMARTBuild.MODEL == ModelType.iQM995) {
                selectedPackage = "com.norletor.smartmirror";
            } else if (isPackageInstalled(getContext(), "com.norletor.smartscreencast")) {
                selectedPackage = "com.norletor.smartscreencast";
            }
        }

        return selectedPackage;
    }

    /**
     * The default here depends only on the model and skips the install check used by
     * getSelectedAppPackage; for example, with nothing stored on a screencast model, the
     * screencast app counts as selected, so the option fields show when the list is closed.
     */
    private void showAppsList(boolean showAppList) {

        String defaultSelectedPackage = isScreencastAvailable() ? "com.norletor.smartscreencast" :
                "com.norletor.smartmirror";

        boolean isBaseScreencastAppSelected = "com.norletor.smartscreencast".equals(
                getStringFromSettings(APP_SELECTED_PACKAGE, defaultSelectedPackage));

        Log.d(TAG, "showAppsList " + showAppList + "  isBaseScreencastAppSelected " + isBaseScreencastAppSelected);
        hideScreenShareFields(showAppList, isBaseScreencastAppSelected);
        hideAppsFields(!showAppList);
    }

    /**
     * List open: every field is hidden. List closed with the screencast app selected: every field
     * is visible. List closed with another app selected: only the picker is visible.
     */
    private void hideScreenShareFields(boolean showAppList, boolean isBaseScreencastAppSelected) {
        //hide all Screen Share fields if display Apps list or selected app isn't Screencast
        for (FieldInfoResource field : screenCastFields) {
            if (field.getID().equals(fieldDefaultApp.getID())) {
                field.setFlag(SettingsContract.FieldFlag.Invisible, showAppList);
            } else {
                field.setFlag(SettingsContract.FieldFlag.Invisible, showAppList || !isBaseScreencastAppSelected);
            }
            notifyFieldChanged(field.getID(), VariableFieldAttr.Flags);
        }
    }

    /**
     * Each change is followed by a flags notification so that clients re-read visibility.
     */
    private void hideAppsFields(boolean disable) {
        //hide all Apps field if not display Apps list
        for (FieldInfoResource field : appsFields) {
            field.setFlag(SettingsContract.FieldFlag.Invisible, disable);
            notifyFieldChanged(field.getID(), VariableFieldAttr.Flags);
        }
    }

    /**
     * Returns a "name" and a "selected" option for per-app fields and null for any other id; with
     * nothing stored, the screencast package counts as selected here.
     */
    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fieldId) {
        List<SettingsExtendedOption> result = new ArrayList<>();

        String selected = getStringFromSettings(APP_SELECTED_PACKAGE, "com.norletor.smartscreencast");

        // For an unknown id, mapFieldPackage gives null and HashMap.get(null) also gives null,
        // which leads to the null branch.
        CastingAppInfo app = castingApps.get(mapFieldPackage.get(fieldId));
        if (app != null) {
            result.add(new BasicSettingOption("name", getContext().getString(app.getNameResource())));
            result.add(new BasicSettingOption("selected", app.getPackageName().equals(selected)));
        } else {
            result = null;
        }

        return result;
    }

    private boolean resetUI() {
        showAppsList(false);
        return true;
    }

    private void setStringInSettings(String tag, String val) {
        Log.d(TAG, "setSettings: " + tag + " ->" + val);
        // Written to Settings.Global, so the value is shared device-wide and survives provider
        // restarts.
        Settings.Global.putString(getContext().getContentResolver(), tag, val);
    }

    /**
     * Both a missing key and an empty string map to defaultValue, so storing "" acts like clearing
     * the setting.
     */
    private String getStringFromSettings(String tag, String defaultValue) {
        String val = Settings.Global.getString(getContext().getContentResolver(), tag);
        if (TextUtils.isEmpty(val)) {
            val = defaultValue;
        }
        Log.d(TAG, "getSettings: " + tag + " ->" + val);
        return val;
    }

    /**
     * Needs both a launch intent and at least one activity resolving it with MATCH_DEFAULT_ONLY; a
     * package without a launcher activity reports false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        if (null == appStartIntent)
            return false;
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return (resolveInfoList.size() > 0);
    }

    /**
     * Implicit broadcast carrying the title and summary as extras; whatever receives it decides
     * how to display them.
     */
    private void sendNotification(String title, String summary) {
        Intent i = new Intent("com.norletor.intent.action.NotificationReceiver");
        i.putExtra("title", title);
        i.putExtra("summary", summary);
        getContext().sendBroadcast(i);
    }

    /**
     * Resolves both resource ids to strings before sending.
     */
    private void sendNotification(int title, int summary) {
        sendNotification(getString(title), getString(summary));
    }

    private String getString(int intResource) {
        return this.getContext().getResources().getString(intResource);
    }

    /**
     * The app list and picker exist only on these three models.
     */
    private boolean isAppsListAvailable() {
        return SMARTBuild.MODEL == ModelType.iQV811 || SMARTBuild.MODEL == ModelType.iQH811
                || SMARTBuild.MODEL == ModelType.iQM995;
    }

    /**
     * Same rule as getBooleanFromGlobalSettings: only a stored 1 reads as true.
     */
    private boolean getBooleanSetting(String fieldID, boolean defaultValue) {
        return Settings.Global.getInt(getContext().getContentResolver(), fieldID, defaultValue ? 1 : 0) == 1;
    }

    /**
     * A null value leaves the setting unchanged and returns false; otherwise it returns the result
     * of putInt.
     */
    private boolean setBoolValue(String id, Boolean value) {
        boolean result = false;
        if (value != null) {
            result = Settings.Global.putInt(getContext().getContentResolver(), id, value.booleanValue() ? 1 : 0);
            Log.d(TAG, "setSettings key " + id + " " + value);
        }
        return result;
    }

    /**
     * Static nested class holding only the AppDownloader given to it, so it keeps no other link to
     * the provider.
     */
    public static class StartDownloadReceiver extends BroadcastReceiver {
        private AppDownloader downloader;

        public StartDownloadReceiver(AppDownloader downloader) {
            this.downloader = downloader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which is not AlertDialog.BUTTON_POSITIVE (-1), so
            // only a positive answer starts the download.
            int dialogResult = intent.getIntExtra("CallbackResultButtonIdValue", 0);
            if (dialogResult == AlertDialog.BUTTON_POSITIVE) {
                if (downloader != null) {
                    downloader.downloadAndInstallApp();
                }
            }
        }
    }
}
