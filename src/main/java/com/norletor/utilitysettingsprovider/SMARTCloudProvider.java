/*
 * Exposes one region choice field in a settings section, backed by a region system service that
 * reports the current region, lists the available regions and switches between them. onCreate must
 * run before any other call, because it builds the service and the field that the getters and
 * setters use. Every field read re-checks network availability and updates the field's Disabled
 * flag when that state has changed, so the field is disabled while offline. Before a new region is
 * stored, the field's validation callback asks the user to confirm.
 */
package com.norletor.utilitysettingsprovider;

import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.settingsprovider.validation.PromptValidationResponse;
import com.norletor.settingsprovider.validation.ValidationResponse;
import com.norletor.smartregionapi.IRegionSwitchListener;
import com.norletor.smartregionapi.IRegionSystemService;
import com.norletor.smartregionapi.SMARTRegionSystemManager;
import com.norletor.utilitysettingsprovider.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SMARTCloudProvider extends BaseSMARTSettingProvider {
    /**
     * Field ID shared by addField, getFieldValue, setFieldValue and getFieldOptions; a mismatch in
     * any of them would leave the field without a value or options.
     */
    private static final String REGION = "Region";

    private IRegionSystemService regionSystemService;
    /**
     * Last network state seen, so the Disabled flag is only rewritten when availability actually
     * changes.
     */
    private boolean mNetworkAvailable;
    private FieldInfoResource regionField;


    public SMARTCloudProvider() {
        super(R.string.provider_display_name_cloud);
    }

    @Override
    protected boolean isDisabledSection() {
        // The whole section is disabled when the no-IQ mode is on or when running for a
        // non-default user.
        return CommonFrameworkUtils.isNoIqEnabled(getContext()) || !SettingsProviderUtils.isDefaultUser();
    }

    @Override
    protected int getPriorityInCategory() {
        return 250;
    }

    protected String getCategoryID() {
        return "network";
    }

    @Override
    public boolean onCreate() {
        super.onCreate();

        setProviderLockdownBehavior(LockdownBehavior.Accessible);

        regionSystemService = new SMARTRegionSystemManager(getContext());
        // The switch result is only logged; the field's value is not refreshed or notified from
        // here.
        regionSystemService.setSwitchListener(new IRegionSwitchListener() {
            @Override
            public void onRegionSwitchResult(RegionSwitchResult response) {
                Log.d("CloudSettings", "onRegionSwitchResult "+response.name());
            }
        });

        setIconResource(R.drawable.ic_smart_cloud);

        regionField = addField(FieldInfo.Type.Choice, REGION, R.string.region_label)
                .withHeader(R.string.region_dialog_header)
                .withFooter(R.string.region_dialog_footer)
                .withFlags(SettingsContract.FieldFlag.Warning)
                .withLockdownBehavior(LockdownBehavior.Accessible)
                .withValidation(new FieldValidationCallback() {
                    @Override
                    public ValidationResponse validateField(String fieldID, Object newValue) {
                        // The same confirmation prompt is returned for every proposed value,
                        // whatever fieldID or newValue is.
                        return new PromptValidationResponse(getContext(),
                                R.string.region_dialog_title,
                                R.string.region_dialog_desc,
                                R.string.region_change_confirm,
                                R.string.cancel);
                    }
        });


        // Non-default users also get the field hidden, in addition to the section being disabled.
        if (!SettingsProviderUtils.isDefaultUser())
            regionField.setFlag(SettingsContract.FieldFlag.Invisible, true);

        mNetworkAvailable = CommonUtils.isNetworkAvailable(getContext());
        // Initial Disabled state; getFieldValue keeps it current afterwards.
        regionField.setFlag(SettingsContract.FieldFlag.Disabled, !mNetworkAvailable);

        return true;
    }

    private String getRegionCode() {
        String code =  regionSystemService.getRegion();
        // A null region from the service becomes "default", the same key that buildRegionOptions
        // relabels, so the current value still matches one of the options.
        if (code == null) {
            code = "default";
        }

        return code;
    }
    @Override
    public Object getFieldValue(String fieldID) {
        boolean isAvailable = CommonUtils.isNetworkAvailable(getContext());
        // Only a change of state rewrites the flag, which avoids touching the field on every read.
        if (isAvailable != mNetworkAvailable) {
            mNetworkAvailable = isAvailable;
            regionField.setFlag(SettingsContract.FieldFlag.Disabled, !mNetworkAvailable);
        }

        if (fieldID.equals(REGION)) {
            return getRegionCode();
        }

        return null;
    }

    @Override
    public boolean setFieldValue(String fieldID, Object newValue) {
        if (fieldID.equals(REGION)) {
            // The chosen option key is passed to the service as the region code through toString.
            regionSystemService.switchRegion(newValue.toString(), true);
            return true;
        }

        return false;
    }

    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fieldID) {
        if (REGION.equals(fieldID)) {
            return buildRegionOptions();
        }
        return super.getFieldOptions(fieldID);
    }

    /**
     * When id is present, its display name is replaced by the string_id template formatted with
     * the old name as its argument, so a template holding one %s wraps the name the service gave.
     * The service's map is changed in place; an absent id leaves it unchanged.
     */
    private void updateRegionLocalizationString(Map<String, String> regions, String id, int string_id) {
        if (regions.containsKey(id)) {
            regions.put(id, String.format(getContext().getResources().getString(string_id), regions.get(id)));
        }
    }

    private List<SettingsExtendedOption> buildRegionOptions() {
        // The capacity of 3 is only the initial size; the list grows to hold every region the
        // service returns.
        ArrayList<SettingsExtendedOption> options = new ArrayList<>(3);
        Map<String, String> regions = regionSystemService.getRegionNames();
        updateRegionLocalizationString(regions, "default", R.string.default_servers_location);

        // Option order follows the iteration order of the map the service returns.
        for (Map.Entry<String, String > entry : regions.entrySet()) {
            options.add(new BasicSettingOption(entry.getKey(), entry.getValue()));
        }

        return options;
    }
}
