/*
 * Builds the diagnostics settings page and serves live reads, writes and actions for it. onCreate
 * registers action fields (reboot, factory reset, saving logs to USB, submitting logs, touch
 * calibration, hashed serial reset) and boolean toggles for usage sharing and logging options.
 * getFieldValue and setFieldValue map each boolean field to system properties, SMARTLogs bits,
 * AdvancedSettings or Wi-Fi calls, and executeAction runs an action once its prompt is confirmed.
 * A broadcast receiver and getFieldValue keep shared flags for USB presence, running captures and
 * network state, and those flags set the Disabled, Invisible and summary state of the log fields.
 * onCreate must run first, because it creates the managers and field objects every other method
 * uses.
 */
package com.norletor.utilitysettingsprovider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.util.Pair;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.logs.SMARTLogs;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.contracts.ValidationContract.ResponseType;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.settingsprovider.validation.PromptValidationResponse;
import com.norletor.settingsprovider.validation.ValidationResponse;
import com.norletor.utilitysettingsprovider.util.CommonUtils;

import java.io.File;
import java.util.List;

public class DiagnosticsSettingsProvider extends BaseSMARTSettingProvider {

	/**
	 * True only when the build type is exactly "userdebug". It adds the Reboot,
	 * LogcatLogLevelDebug and DragonRawData fields and keeps bugreport_sensitive_logs out.
	 */
	private static final boolean DEBUG_BUILD = Build.TYPE.equals("userdebug");
	private static final String LOG_TAG = "DiagSettings";
	/**
	 * Extra on the submit broadcast that carries mImproveExperience, which is read once in
	 * onCreate.
	 */
	private static final String EXTRA_IS_IMPROVE_EXPERIENCE_ENABLED = "isImproveExperienceEnabled";

	/**
	 * Created in onCreate and subscribed at its end, after touchWizardInfo exists.
	 */
	private ScalerSettings mScalerSettings;
	/**
	 * Starts Invisible and is only ever made visible, by postTouchWizardUpdate.
	 */
	private FieldInfoResource touchWizardInfo;

	public DiagnosticsSettingsProvider() {
		super(R.string.provider_display_name_diagnostics);
	}
	
	@Override
	protected String getCategoryID() {
		return "system";
	}

	/*
	 * Submit Log File Field
	 */
	private FieldInfoResource submitLogFile;
	/**
	 * True when some public volume is mounted writable with a path. It is refreshed at start, on
	 * USB mount and unmount broadcasts, and on every read of SubmitLogFile.
	 */
	private boolean mUsbPlugged = false;
	/**
	 * Set by the start and stop USB logging broadcasts; while true, SaveLogFileUsb is disabled and
	 * shows the collecting summary.
	 */
	private boolean mUsbLogRunning = false;
	/**
	 * Set by the server logging broadcasts; while true, SubmitLogFile is hidden and
	 * StopServerLogging is shown.
	 */
	private boolean mServerLoggingRunning = false;

	@Override
	public Object getFieldValue(String fieldName) {
		// Network state is polled on every read, but the submit field is rewritten only when it
		// differs from the last seen state. With sharing on and the network lost, the field
		// becomes Disabled with the check-internet summary. With sharing off it stays Disabled and
		// its summary is cleared.
		boolean isNetworkAvail = CommonUtils.isNetworkAvailable(getContext());

		if (isNetworkAvail != mNetworkAvailable) {
			mNetworkAvailable = isNetworkAvail;
			submitLogFile.setFlag(SettingsContract.FieldFlag.Disabled,
					mImproveExperience ? !mNetworkAvailable : true);
			if (!mNetworkAvailable && mImproveExperience) {
				submitLogFile.withSummary(R.string.check_interner_summary);
			} else {
				submitLogFile.withSummary("");
			}
		}
		// SubmitLogFile is an action and so has no value, which leaves this method returning null.
		// A read of it re-probes the USB volumes and refreshes the save field.
		if ("SubmitLogFile".equals(fieldName)) {
			mUsbPlugged = isAnyWritableUsbDrivePlugged();
			updateSaveLogFileUsbField();
		}else if ("AllowUsageStats".equals(fieldName)) {
			return AdvancedSettings.isShareDataUsageEnabled(getContext(), true);
		} else if ("HashedSerial".equals(fieldName)) {
			return BoardConfiguration.getHashedBuildNumber(getContext());
		} else if ("LoggerSvcOnOff".equals(fieldName)) {
			// Reads the same persistent property that LoggerSvcOnOff writes, and gives false when
			// it is unset.
			return SystemProperties.getBoolean("persist.logd.svc.startlog", false);
		} else if ("DaemonLogLevelRaw".equals(fieldName)) {
			// Each level field maps to one bit: Raw 1, Spm 2, Ratp 4, Tcp 8, Sep 16, Ext 32,
			// Logcat debug 64. setFieldValue uses the same bits.
			return SMARTLogs.isLogLevelEnabled(1);
		} else if ("DaemonLogLevelSpm".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(2);
		} else if ("DaemonLogLevelRatp".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(4);
		} else if ("DaemonLogLevelTcp".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(8);
		} else if ("DaemonLogLevelSep".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(16);
		} else if ("DaemonLogLevelExt".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(32);
		}  else if ("LogcatLogLevelDebug".equals(fieldName)) {
			return SMARTLogs.isLogLevelEnabled(64);
		} else if ("DragonRawData".equals(fieldName)) {
			return SMARTLogs.isDragonRawDataEnabled();
		} else if ("chatty_logs".equals(fieldName)) {
			return CommonUtils.isChattyEnabled(getContext());
		} else if ("wifi_verbose_logs".equals(fieldName)) {
			return WifiManagerVerboseLoggingWrapper.isVerboseLoggingEnabled(mWifiManager);
		} else if ("bugreport_sensitive_logs".equals(fieldName)) {
			return AdvancedSettings.isCollectSensitiveBugreport(getContext(), false);
		}
		// Names not matched above, including the other action fields, read as null.
		return null;
	}

	@Override
	public boolean setFieldValue(String fieldName, Object value) {
		if ("AllowUsageStats".equals(fieldName)) {
			// May schedule a reboot; see setShareDataUsageEnabled.
			return setShareDataUsageEnabled((Boolean) value);
		} else if ("LoggerSvcOnOff".equals(fieldName)) {
			boolean bStartLog = (Boolean) value;
			// Stored as "1" or "0". Switching off also sets logd.svc.clearlog, and the return
			// value is the new state, so an off write returns false.
			SystemProperties.set("persist.logd.svc.startlog", bStartLog ? "1" : "0");
			if (!bStartLog) {
				SystemProperties.set("logd.svc.clearlog", "1");
			}
			return bStartLog;
		} else if ("DaemonLogLevelRaw".equals(fieldName)) {
			SMARTLogs.setLogLevel(1, (Boolean) value);
			return true;
		} else if ("DaemonLogLevelSpm".equals(fieldName)) {
			SMARTLogs.setLogLevel(2, (Boolean) value);
			return true;
		} else if ("DaemonLogLevelRatp".equals(fieldName)) {
			SMARTLogs.setLogLevel(4, (Boolean) value);
			return true;
		} else if ("DaemonLogLevelTcp".equals(fieldName)) {
			SMARTLogs.setLogLevel(8, (Boolean) value);
			return true;
		} else if ("DaemonLogLevelSep".equals(fieldName)) {
			SMARTLogs.setLogLevel(16, (Boolean) value);
			return true;
		} else if ("DaemonLogLevelExt".equals(fieldName)) {
			SMARTLogs.setLogLevel(32, (Boolean) value);
			return true;
		}else if ("LogcatLogLevelDebug".equals(fieldName)) {
			SMARTLogs.setLogLevel(64, (Boolean) value);
			return true;
		} else if ("DragonRawData".equals(fieldName)) {
			SMARTLogs.setDragonRawDataLogLevel((Boolean) value);
			return true;
		} else if ("chatty_logs".equals(fieldName)) {
			return CommonUtils.setChattyEnabled(getContext(), (Boolean) value);
		} else if ("wifi_verbose_logs".equals(fieldName)) {
			WifiManagerVerboseLoggingWrapper.enableVerboseLogging(mWifiManager, (Boolean) value);
			return true;
		} else if ("bugreport_sensitive_logs".equals(fieldName)) {
			return AdvancedSettings.setCollectSensitiveBugreport(getContext(), (Boolean) value);
		}

		return false;
	}
	
	@Override
	protected int getPriorityInCategory() {
		return 600;
	}

	/**
	 * Reads the stored value (true when unset) before writing, so a reboot is scheduled only when
	 * the write succeeds and the value really changes. For example, stored true with enable false
	 * writes, finds a difference and reboots; calling with true afterward and then true again
	 * reboots once, not twice. A failed write returns false and never reboots.
	 */
	private boolean setShareDataUsageEnabled(boolean enable) {
		Log.d(LOG_TAG, "setEnabledUsageStats: "+enable);
		boolean oldValue = AdvancedSettings.isShareDataUsageEnabled(getContext(), true);
		if (AdvancedSettings.setShareDataUsageEnabled(getContext(), enable)) {
			if ( oldValue != enable) {
				CommonUtils.rebootBoardDelay(getContext());
			}
			return true;
		}
		return false;
	}

	/*
	 * Provider Lifecycle
	 */
	private StorageManager mStorageManager;
	private WifiManager mWifiManager;
	private FieldInfoResource saveLogFileUsb;
	private FieldInfoResource stopServerLogging;
	/**
	 * Last seen network state, which getFieldValue compares against to decide when to rewrite the
	 * submit field.
	 */
	private boolean mNetworkAvailable;
	/**
	 * Read once in onCreate; it gates whether SubmitLogFile can be enabled and which prompt the
	 * submit callback shows.
	 */
	private boolean mImproveExperience;
	/**
	 * Both callbacks are built in initSaveLogValidationCallbacks, which onCreate runs before the
	 * fields that use them are added.
	 */
	private FieldValidationCallback mSaveLogsValidationCallback;
	private FieldValidationCallback mSubmitLogsValidationCallback;
	/**
	 * On API 28 and later the save broadcast goes to all users, and to the owner alone on earlier
	 * versions.
	 */
	private static final boolean USB_MOUNTED_PER_USER =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

	@Override
	public boolean onCreate() {
		super.onCreate();
		mWifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
		mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);

		initLogStateReceiver();
		initSaveLogValidationCallbacks();
		setProviderLockdownBehavior(LockdownBehavior.Accessible);
		MixPanelWrapper.initializeCommonData(getContext());
		// Usage sharing defaults to true when unset, and analytics collection is switched on or
		// off to match.
		mImproveExperience = AdvancedSettings.isShareDataUsageEnabled(getContext(), true);
		if (mImproveExperience) {
			MixPanelWrapper.setEnabled(true);
		} else {
			MixPanelWrapper.setEnabled(false);
		}
		
		mScalerSettings = new ScalerSettings();
		
		// Launches the calibration setup intent action, but stays hidden until ScalerSettings
		// reports a matching product id.
		touchWizardInfo = addField(FieldInfo.Type.Action, "TouchCalibration",
				R.string.touch_calibration_wizard)
				.addSimpleOption("action", "com.norletor.intent.ACTION_SMART_CALIBRATION_SETUP")
				.withDisplayType("intentaction")
				.withLockdownBehavior(LockdownBehavior.Accessible);
		touchWizardInfo.setFlag(SettingsContract.FieldFlag.Invisible, true);

		// The reboot action is offered only on userdebug builds, and its prompt must be confirmed
		// before executeAction runs.
		if (DEBUG_BUILD) {
			addField(FieldInfo.Type.Action, "Reboot",	R.string.reboot_label)
			.withSummary(R.string.reboot_summary)
			.withValidation(new FieldValidationCallback() {
			@Override
			public ValidationResponse validateField(String fieldName,Object value) {
			return new PromptValidationResponse(getContext(),
			R.string.reboot_label,
			R.string.reboot_desc,
			R.string.reboot_label,
			R.string.cancel);
			}
			})
			.withLockdownBehavior(LockdownBehavior.Accessible);
		}
		
		addField(FieldInfo.Type.Action, "FactoryReset",	R.string.factory_reset_label)
		.withSummary(R.string.factory_reset_summary)
		.withValidation(new FieldValidationCallback() {
		@Override
		public ValidationResponse validateField(String fieldName,Object value) {
		return new PromptValidationResponse(getContext(),
		R.string.factory_reset_label,
		R.string.master_clear_desc,
		R.string.reset,
		R.string.cancel);
		}
		})
		.withLockdownBehavior(LockdownBehavior.Accessible);

		// Starts Disabled with the insert-USB summary; updateSaveLogFileUsbField recomputes both
		// at the end of onCreate.
		saveLogFileUsb = addField(FieldInfo.Type.Action, "SaveLogFileUsb",
				R.string.save_log_file_label)
		.withValidation(mSaveLogsValidationCallback)
		.withFlags(SettingsContract.FieldFlag.Disabled)
		.withSummary(R.string.insert_usb_summary)
		.withLockdownBehavior(LockdownBehavior.Accessible);

		submitLogFile = addField(FieldInfo.Type.Action, "SubmitLogFile",
				R.string.submit_log_file_label)
		.withValidation(mSubmitLogsValidationCallback)
		.withLockdownBehavior(LockdownBehavior.Accessible);

		// Hidden until a start_logging_server broadcast makes it visible.
		stopServerLogging = addField(FieldInfo.Type.Action, "StopServerLogging",
				R.string.stop_logging_label)
		.withLockdownBehavior(LockdownBehavior.Accessible)
		.withFlags(SettingsContract.FieldFlag.Invisible);

		// Hidden in lockdown, and every change shows a confirmation prompt before setFieldValue
		// runs.
		addField(FieldInfo.Type.Boolean, "AllowUsageStats",
				R.string.allow_usage_stats_label).withDefault(true)
		.withDisplayType("checkbox")
		.withSummary(R.string.allow_usage_stats_summary)
		.withLockdownBehavior(LockdownBehavior.Invisible)
		.withValidation(new FieldValidationCallback() {
		@Override
		public ValidationResponse validateField(String fieldName,Object value) {
		return new PromptValidationResponse(getContext(),
			R.string.allow_usage_stats_label,
			R.string.alert_dialog_improve_experience_message,
			0,
			R.string.cancel);
		}
		});
		// Its value is the hashed build number. Confirming the warning resets it and reboots.
		addField(FieldInfo.Type.Action, "HashedSerial",	R.string.hashed_serial)
		.withLockdownBehavior(LockdownBehavior.Accessible)
		.withValidation(new FieldValidationCallback() {
		@Override
		public ValidationResponse validateField(String fieldName,Object value) {
		return new PromptValidationResponse(getContext(),
		R.string.hashed_serial,
		R.string.support_id_reset_warning,
		0,
		R.string.cancel);
		}
		});
		addField(FieldInfo.Type.Boolean, "chatty_logs",
				R.string.chatty_logs).withDefault(true)
		.withDisplayType("checkbox")
		.withLockdownBehavior(LockdownBehavior.Invisible);
		addField(FieldInfo.Type.Boolean, "wifi_verbose_logs",
				R.string.wifi_verbose_logs).withDefault(false)
		.withDisplayType("checkbox")
		.withLockdownBehavior(LockdownBehavior.Invisible);
		// Only on non-userdebug builds of platform 995 for the default user. Validation passes
		// without a prompt while the option is already on, so switching it off needs no
		// confirmation and switching it on shows the full warning.
		if (!DEBUG_BUILD && SMARTBuild.MODEL.isPlatform995() && SettingsProviderUtils.isDefaultUser()) {
			addField(FieldInfo.Type.Boolean, "bugreport_sensitive_logs",
					R.string.bugreport_sensitive_logs)
			.withDefault(false)
			.withDisplayType("checkbox")
			.withLockdownBehavior(LockdownBehavior.Invisible).withValidation(new FieldValidationCallback() {
				@Override 
				public ValidationResponse validateField(String fieldName, Object value) {
					if (AdvancedSettings.isCollectSensitiveBugreport(getContext(), false)) {
						return new ValidationResponse(ResponseType.Allowed);
					} else {
						return new PromptValidationResponse(getContext(),
								R.string.bugreport_sensitive_logs,
								R.string.bugreport_sensitive_logs_full_message,
								0,
								R.string.cancel);
					}
				}
			});
		}
		// The log service and level fields exist only on platforms 811 and 995. Their defaults are
		// a snapshot of the properties taken here.
		if( SMARTBuild.MODEL.isPlatform811() || SMARTBuild.MODEL.isPlatform995() ){
			boolean bLogSvcEnabled = SystemProperties.getBoolean("persist.logd.svc.startlog", false);
			addField(FieldInfo.Type.Boolean, "LoggerSvcOnOff", R.string.logging_service_enable, R.string.logging_service_category)
				.withLockdownBehavior(LockdownBehavior.Accessible)
				.withDefault(bLogSvcEnabled)
				.withSummary(R.string.logging_svc_summary);

			// Bit mask behind the level defaults; it is 0 when unset, leaving every level off. For
			// example, 5 makes Raw and Ratp default to true.
			int iLogLevel = SystemProperties.getInt("persist.smart.config.debuggable", 0);
			addField(FieldInfo.Type.Boolean, "DaemonLogLevelRaw", R.string.log_level_raw, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 1) != 0)
					.withDisplayType("checkbox");

			addField(FieldInfo.Type.Boolean, "DaemonLogLevelSpm", R.string.log_level_spm, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 2) != 0)
					.withDisplayType("checkbox");

			addField(FieldInfo.Type.Boolean, "DaemonLogLevelRatp", R.string.log_level_ratp, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 4) != 0)
					.withDisplayType("checkbox");

			// Created Invisible, unlike the other level fields.
			addField(FieldInfo.Type.Boolean, "DaemonLogLevelTcp", R.string.log_level_tcp, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 8) != 0)
					.withDisplayType("checkbox")
					.withFlags(SettingsContract.FieldFlag.Invisible);

			addField(FieldInfo.Type.Boolean, "DaemonLogLevelSep", R.string.log_level_sep, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 0x10) != 0)
					.withDisplayType("checkbox");

			addField(FieldInfo.Type.Boolean, "DaemonLogLevelExt", R.string.log_level_ext, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault((iLogLevel & 0x20) != 0)
					.withDisplayType("checkbox");
			
			if( DEBUG_BUILD ){
				addField(FieldInfo.Type.Boolean, "LogcatLogLevelDebug", R.string.log_level_debug, R.string.logging_level_category)
						.withLockdownBehavior(LockdownBehavior.Accessible)
						.withDefault(SMARTLogs.isDebugLogLevelEnabled())
						.withDisplayType("checkbox");
			}
		}
		// Requires both a userdebug build and the model iQV811 exactly.
		if( DEBUG_BUILD && SMARTBuild.MODEL == ModelType.iQV811) {
			addField(FieldInfo.Type.Boolean, "DragonRawData", R.string.log_level_dragon_rawdata, R.string.logging_level_category)
					.withLockdownBehavior(LockdownBehavior.Accessible)
					.withDefault(SMARTLogs.isDragonRawDataEnabled())
					.withDisplayType("checkbox");
		}
		mNetworkAvailable = CommonUtils.isNetworkAvailable(getContext());
		// Submit is enabled only with usage sharing on and the network up. The check-internet
		// summary is set whenever the network is down, even with sharing off.
		submitLogFile.setFlag(SettingsContract.FieldFlag.Disabled, mImproveExperience ? !mNetworkAvailable : true);
		if (!mNetworkAvailable) {
			submitLogFile.withSummary(R.string.check_interner_summary);
		}
		setIconResource(R.drawable.ic_settings_diagnostics);

		// Subscribing may call postTouchWizardUpdate at once, so it comes after touchWizardInfo is
		// created.
		mScalerSettings.subscribe();
		updateSaveLogFileUsbField();
		return true;
	}

	@Override
	protected void executeAction(String fieldName, ContentValues values) {
		Log.d(LOG_TAG, "executeAction: " + fieldName);
		if ("Reboot".equals(fieldName)) {
			CommonUtils.rebootBoardDelay(getContext());
		} else if ("FactoryReset".equals(fieldName)) {
			// Records the factory reset with firmware version and lock state, then flushes so the
			// event is sent before the delayed reset runs.
			MixPanelWrapper.track(getContext(),
					R.string.action_factory_reset,
					new Pair<Integer, Object>(R.string.param_fw_version, SMARTBuild.BUILD_VERSION),
					new Pair<Integer, Object>(R.string.param_settings_locked, LockdownSharedData.isLocked(getContext())));
			//force mixpanel to submit it's data to the server
			MixPanelWrapper.flush(getContext());			
			CommonUtils.resetBoardDelay(getContext());
		} else if ("SaveLogFileUsb".equals(fieldName)) {
			saveLogsBroadcast();
		} else if ("SubmitLogFile".equals(fieldName)) {
			submitLogsBroadcast();
		} else if ("StopServerLogging".equals(fieldName)) {
			submitLogsBroadcast();
		} else if ("HashedSerial".equals(fieldName)) {
			// Resets the hashed id, then schedules a reboot.
			BoardConfiguration.resetHashedBuildNumber(getContext());
			CommonUtils.rebootBoardDelay(getContext());
		} else {
			super.executeAction(fieldName, values);
		}
	}

	/**
	 * Asks for logs to be captured to USB; the broadcast carries no extras.
	 */
	private void saveLogsBroadcast() {
		Intent intent = new Intent("com.norletor.utilitysettingsprovider.LOG_CAPTURE_SAVE");
		getContext().sendBroadcastAsUser(intent, USB_MOUNTED_PER_USER ? SMARTUserHandle.ALL : SMARTUserHandle.OWNER);
	}

	/**
	 * Asks for a log submission, sent to the owner user only, with the usage-sharing flag
	 * attached.
	 */
	private void submitLogsBroadcast() {
		Intent intent = new Intent("com.norletor.utilitysettingsprovider.LOG_CAPTURE_SUBMIT");
		intent.putExtra(EXTRA_IS_IMPROVE_EXPERIENCE_ENABLED, mImproveExperience);
		getContext().sendBroadcastAsUser(intent, UserHandle.OWNER);

	}

	/**
	 * One receiver handles both logging-state and USB mount broadcasts. Each action updates its
	 * own flag, then the shared block below recomputes the field flags and notifies listeners.
	 */
	private void initLogStateReceiver() {
		BroadcastReceiver startStopLoggingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if ("com.norletor.utilitysettingsprovider.start_logging_server".equals(action)) {
						mServerLoggingRunning = true;
					} else if ("com.norletor.utilitysettingsprovider.stop_logging_server"
							.equals(action)) {
						mServerLoggingRunning = false;
						// SERVER_NOT_AVAILABLE maps to a localized summary. Any other key is shown
						// as literal text, and a missing key clears the summary.
						String errorKey = intent.getStringExtra("server_error");
						if ("SERVER_NOT_AVAILABLE".equals(errorKey)) {
							submitLogFile.withSummary(R.string.server_not_available_try_later);
						} else if (errorKey != null) {
							submitLogFile.withSummary(errorKey);
						} else {
							submitLogFile.withSummary("");
						}
						notifyFieldChanged("SubmitLogFile", VariableFieldAttr.Summary);
					} else if ("com.norletor.utilitysettingsprovider.start_logging_usb".equals(action)) {
						mUsbLogRunning = true;
					} else if ("com.norletor.utilitysettingsprovider.stop_logging_usb".equals(action)) {
						mUsbLogRunning = false;
					} else if ("com.norletor.intent.USB_STORAGE_UNMOUNTED".equals(action) || ("com.norletor.intent.USB_STORAGE_MOUNTED".equals(action))) {//To update the save log files USB/to USB after unplugging the USB drive
						mUsbPlugged = isAnyWritableUsbDrivePlugged();
					}

					// Recomputed on every handled broadcast. Submit is Disabled when sharing is
					// off, when USB logging is running, or when the network is down; otherwise it
					// is enabled.
					submitLogFile.setFlag(SettingsContract.FieldFlag.Invisible,
							mServerLoggingRunning);
					stopServerLogging.setFlag(SettingsContract.FieldFlag.Invisible,
							!mServerLoggingRunning);
					submitLogFile.setFlag(SettingsContract.FieldFlag.Disabled,
							mImproveExperience ? (!mUsbLogRunning ? !CommonUtils
									.isNetworkAvailable(getContext()) : true) : true);
					notifyFieldChanged("StopServerLogging", VariableFieldAttr.Flags);
					notifyFieldChanged("SubmitLogFile", VariableFieldAttr.Flags);
					updateSaveLogFileUsbField();
				}
			}
		};

		// Both filters register the same receiver instance, so one onReceive handles all six
		// actions.
		IntentFilter logFilter = new IntentFilter();
		logFilter.addAction("com.norletor.utilitysettingsprovider.start_logging_server");
		logFilter.addAction("com.norletor.utilitysettingsprovider.stop_logging_server");
		logFilter.addAction("com.norletor.utilitysettingsprovider.start_logging_usb");
		logFilter.addAction("com.norletor.utilitysettingsprovider.stop_logging_usb");
		getContext().registerReceiver(startStopLoggingReceiver, logFilter);
		
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction("com.norletor.intent.USB_STORAGE_MOUNTED");
		usbFilter.addAction("com.norletor.intent.USB_STORAGE_UNMOUNTED");	
		getContext().registerReceiver(startStopLoggingReceiver, usbFilter);
		
		//initial value
		mUsbPlugged = isAnyWritableUsbDrivePlugged();
	}

	/**
	 * The save prompt is fixed. The submit prompt uses the server-capture text, resolved to
	 * strings, only when sharing is on and the network is up; otherwise it reuses the save prompt.
	 */
	private void initSaveLogValidationCallbacks() {

		mSaveLogsValidationCallback = new FieldValidationCallback() {
			@Override public ValidationResponse validateField(String fieldName, Object value) {
				return new PromptValidationResponse(getContext(),
						R.string.save_log_file_label,
						R.string.log_capture_info_msg,
						R.string.save_log_capturing,
						R.string.cancel);

			}
		};

		mSubmitLogsValidationCallback = new FieldValidationCallback() {
			@Override public ValidationResponse validateField(String fieldName, Object value) {
				if (mImproveExperience && CommonUtils.isNetworkAvailable(getContext())) {
					Context ctx = getContext();
					return new PromptValidationResponse(
							ctx.getString(R.string.submit_log_file_label),
							ctx.getString(R.string.log_capture_only_splunk_info_message),
							ctx.getString(R.string.start_log_capturing_to_splunk),
							ctx.getString(R.string.cancel));
				} else {
					return new PromptValidationResponse(getContext(),
							R.string.save_log_file_label,
							R.string.log_capture_info_msg,
							R.string.save_log_capturing,
							R.string.cancel);
				}
			}
		};
	}
	
	/**
	 * Returns on the first public volume that is mounted writable and has a path, skipping private
	 * and internal volumes. An empty volume list gives false.
	 */
	private boolean isAnyWritableUsbDrivePlugged() {
		final List<VolumeInfo> volumes = mStorageManager.getVolumes();
		for (VolumeInfo volume : volumes) {
			if (volume.getType() == VolumeInfo.TYPE_PUBLIC
					&& volume.isMountedWritable()) {
				final File file = volume.getPath();
				if (file != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void updateSaveLogFileUsbField() {
		// Disabled while either capture is running, or when no USB drive is present. For example,
		// plugged and idle means enabled with an empty summary, plugged with USB logging means
		// disabled with the collecting summary, and unplugged means disabled with the insert-USB
		// summary.
		boolean isActionDisabled = mUsbLogRunning || mServerLoggingRunning ? true
				: !mUsbPlugged;
		saveLogFileUsb.setFlag(SettingsContract.FieldFlag.Disabled, isActionDisabled);

		if (mUsbPlugged) {
			if (mUsbLogRunning) {
				saveLogFileUsb.withSummary(R.string.progress_dialog_collecting_logs);
			} else {
				saveLogFileUsb.withSummary("");
			}
		} else {
			saveLogFileUsb.withSummary(R.string.insert_usb_summary);
		}
		// Both attributes are notified on every call, even when nothing changed.
		notifyFieldChanged("SaveLogFileUsb", VariableFieldAttr.Flags);
		notifyFieldChanged("SaveLogFileUsb", VariableFieldAttr.Summary);
	}
	
	/*
     * Update Touch Wizard dialog
     */
    private void postTouchWizardUpdate() {
		// Only ever reveals the field; a later non-matching product id does not hide it again.
		if(mScalerSettings.isGen5()){
			touchWizardInfo.setFlag(SettingsContract.FieldFlag.Invisible, false);
			notifyFieldChanged("TouchCalibration", VariableFieldAttr.Flags);
		}
    }

	/**
	 * Listens for board setting changes. mSettings is created when the instance is constructed,
	 * which happens in onCreate once a context is available.
	 */
	private class ScalerSettings extends SMARTBoardSettings.OnSettingChangedListener {
		private final SMARTBoardSettings mSettings = SMARTBoardSettings.create(getContext());

		public ScalerSettings() {
		}

		public boolean isGen5() {
			int productId = mSettings.getBoardPid();
			// Gen5 touch sensor product ids
			return productId == 146 || productId == 148;
		}

		public void subscribe() {
			// Skips subscribing when create returned null, leaving the calibration field hidden.
			if (mSettings == null){
				Log.e("ScalerSettings", "Can't subscribe. SMARTBoardSettings is null");
				return;
			}
			mSettings.subscribe(this);
			// Applies the current product id right away instead of waiting for a change event.
			postTouchWizardUpdate();
		}

		@Override
        public void onSettingChanged(String key, Object value) {
			// Only product id changes trigger a recheck; all other keys are ignored.
			if ("SMART_SYSINFO_BOARD_PRODUCT_ID".equals(key)) {
				postTouchWizardUpdate();
			}
		}
	}
}
