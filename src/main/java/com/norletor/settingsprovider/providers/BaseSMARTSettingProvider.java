package com.norletor.settingsprovider.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.ResourceID;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.contracts.ValidationContract.ResponseType;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.settingsprovider.validation.PromptValidationResponse;
import com.norletor.settingsprovider.validation.ValidationResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One section of the settings UI, served as a content provider:
 * <ul>
 * <li>query content://&lt;authority&gt; : the section row</li>
 * <li>query .../Settings : a row per field, in the order added; .../Settings/&lt;id&gt; : that field</li>
 * <li>query .../Settings/&lt;id&gt;/options : the field's options</li>
 * <li>update .../Settings/&lt;id&gt; with "value" : sets the field, or runs it for an Action</li>
 * <li>call "validate" with the field ID and extras "value" : whether the change may go ahead</li>
 * </ul>
 * Changes are announced on .../Settings/&lt;id&gt;/&lt;VariableFieldAttr name&gt;.
 */
public abstract class BaseSMARTSettingProvider extends ContentProvider {
    private static final String TAG = "SMARTSettingProvider";

    private final int displayNameResID;
    /**
     * Fields by ID, in the order added.
     */
    private final Map<String, FieldInfoResource> fields = new LinkedHashMap<>();
    private String authority;
    private ResourceID iconID;
    private LockdownBehavior lockdownBehavior = LockdownBehavior.Accessible;

    /**
     * @param displayNameResID string resource of the section's name.
     */
    public BaseSMARTSettingProvider(int displayNameResID) {
        this.displayNameResID = displayNameResID;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Kept before super, which runs onCreate, so notifications sent from onCreate reach the
        // right URIs. The manifest gives each section one authority.
        if (info != null && info.authority != null) {
            authority = info.authority.split(";")[0];
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /*
     * What a section gives
     */

    /**
     * @return ID of the category the section is listed under, or null.
     */
    protected String getCategoryID() {
        return null;
    }

    /**
     * @return order of the section within its category, lower first.
     */
    protected int getPriorityInCategory() {
        return 0;
    }

    protected boolean isDisabledSection() {
        return false;
    }

    /**
     * @return the field's current value, or null for its default value.
     */
    public Object getFieldValue(String fieldID) {
        return null;
    }

    /**
     * @param newValue a Boolean for a Boolean field, a String otherwise (null when none is given).
     * @return true when the value was taken.
     */
    public boolean setFieldValue(String fieldID, Object newValue) {
        return false;
    }

    /**
     * Runs an Action field.
     */
    protected void executeAction(String actionID, ContentValues values) {
        Log.w(TAG, "Unknown action: " + actionID);
    }

    /**
     * @return the field's options, or null for none. By default its simple options, value to
     * summary, in the order added.
     */
    public List<SettingsExtendedOption> getFieldOptions(String fieldID) {
        FieldInfo field = fields.get(fieldID);
        if (field == null || field.getChoices() == null)
            return null;
        List<SettingsExtendedOption> options = new ArrayList<>();
        for (Map.Entry<String, String> choice : field.getChoices().entrySet()) {
            options.add(new BasicSettingOption(choice.getKey(), choice.getValue()));
        }
        return options;
    }

    /*
     * What a section sets up
     */

    protected FieldInfoResource addField(FieldInfo.Type type, String id, int nameResID) {
        return addField(type, id, nameResID, 0);
    }

    /**
     * Makes and keeps a field. A second field with the same ID replaces the first in its place.
     * @param nameResID name string resource, or 0 to show the ID.
     * @param categoryResID category string resource, or 0 for an uncategorized field.
     */
    protected FieldInfoResource addField(FieldInfo.Type type, String id, int nameResID, int categoryResID) {
        FieldInfoResource field = new FieldInfoResource(getContext(), id, type, nameResID, categoryResID);
        fields.put(id, field);
        return field;
    }

    /**
     * @param resID drawable of the section.
     */
    protected void setIconResource(int resID) {
        iconID = new ResourceID(getContext().getResources().getResourcePackageName(resID),
                getContext().getResources().getResourceEntryName(resID));
    }

    protected void setProviderLockdownBehavior(LockdownBehavior behavior) {
        lockdownBehavior = behavior;
    }

    /**
     * Tells observers of .../Settings/&lt;id&gt;/&lt;attr&gt; that the field changed.
     */
    protected void notifyFieldChanged(String id, VariableFieldAttr attr) {
        if (getContext() == null || authority == null) {
            Log.w(TAG, "notifyFieldChanged(" + id + ", " + attr + "): provider not attached");
            return;
        }
        Uri uri = Uri.parse("content://" + authority + "/Settings/" + Uri.encode(id) + "/" + attr.name());
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /*
     * ContentProvider
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) {
            return querySection();
        } else if ("Settings".equals(path.get(0)) && path.size() == 1) {
            return queryFields(null);
        } else if ("Settings".equals(path.get(0)) && path.size() == 2) {
            return queryFields(path.get(1));
        } else if ("Settings".equals(path.get(0)) && path.size() == 3 && "options".equals(path.get(2))) {
            return queryOptions(path.get(1));
        }
        Log.w(TAG, "query: unknown uri " + uri);
        return null;
    }

    private Cursor querySection() {
        boolean disabled = isDisabledSection()
                || (lockdownBehavior == LockdownBehavior.Invisible && LockdownSharedData.isLocked(getContext()));
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "category", "priority", "disabled", "icon"});
        cursor.addRow(new Object[]{
                getContext().getString(displayNameResID),
                getCategoryID(),
                getPriorityInCategory(),
                disabled ? 1 : 0,
                getIconString(iconID)});
        return cursor;
    }

    /**
     * @param id the one field to give, or null for all of them.
     */
    private Cursor queryFields(String id) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "name", "category", "type", "display_type",
                "summary", "header", "footer", "flags", "icon", "value"});
        boolean locked = LockdownSharedData.isLocked(getContext());
        for (FieldInfoResource field : new ArrayList<>(fields.values())) {
            if (id != null && !id.equals(field.getID()))
                continue;
            // The value comes first: a section's getFieldValue may update flags and summaries.
            Object value = getFieldValue(field.getID());
            if (value == null)
                value = field.getDefaultValue();
            int flags = field.getFlags();
            if (locked && field.getLockdownBehavior() == LockdownBehavior.Invisible)
                flags |= 1 << SettingsContract.FieldFlag.Invisible.ordinal();
            cursor.addRow(new Object[]{
                    field.getID(),
                    field.getName(),
                    field.getCategory(),
                    field.getType().name(),
                    field.getDisplayType(),
                    field.getSummary(),
                    field.getHeader(),
                    field.getFooter(),
                    flags,
                    getIconString(field.getIconResource()),
                    value});
        }
        return cursor;
    }

    private Cursor queryOptions(String id) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        List<SettingsExtendedOption> options = getFieldOptions(id);
        if (options != null) {
            for (SettingsExtendedOption option : options) {
                cursor.addRow(new Object[]{option.getKey(), option.getValue()});
            }
        }
        return cursor;
    }

    private static String getIconString(ResourceID icon) {
        if (icon == null)
            return null;
        return "android.resource://" + icon.getPackageName() + "/drawable/" + icon.getEntryName();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !"Settings".equals(path.get(0))) {
            Log.w(TAG, "update: unknown uri " + uri);
            return 0;
        }
        String id = path.get(1);
        FieldInfo field = fields.get(id);
        if (field == null) {
            Log.w(TAG, "update: unknown field " + id);
            return 0;
        }
        if (field.getType() == FieldInfo.Type.Action) {
            executeAction(id, values);
            return 1;
        }
        Object value = null;
        if (values != null) {
            value = field.getType() == FieldInfo.Type.Boolean
                    ? values.getAsBoolean("value") : values.getAsString("value");
        }
        return setFieldValue(id, value) ? 1 : 0;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"validate".equals(method)) {
            Log.w(TAG, "Unknown call method: " + method);
            return super.call(method, arg, extras);
        }
        ValidationResponse response = null;
        FieldInfoResource field = arg != null ? fields.get(arg) : null;
        if (field != null && field.isValidationRequired()) {
            FieldValidationCallback callback = field.getValidationCallback();
            if (callback != null)
                response = callback.validateField(arg, extras != null ? extras.get("value") : null);
        }
        if (response == null)
            response = new ValidationResponse(ResponseType.Allowed);

        Bundle bundle = new Bundle();
        bundle.putString("type", response.getType().name());
        if (response instanceof PromptValidationResponse) {
            PromptValidationResponse prompt = (PromptValidationResponse) response;
            bundle.putString("title", prompt.getTitle());
            bundle.putString("message", prompt.getMessage());
            bundle.putString("ok", prompt.getOkText());
            bundle.putString("cancel", prompt.getCancelText());
        }
        return bundle;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
