package com.norletor.settingsprovider;

import android.content.Context;
import android.content.res.Resources;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.validation.FieldValidationCallback;

import java.util.LinkedHashMap;

/**
 * Internal representation of information about a field, with name, category, summary,
 * header, footer and icon taken from resources or plain strings.
 */
public class FieldInfoResource extends FieldInfo {
    /**
     * Strings are looked up through this handle on every getter call, not cached, so they follow
     * the current resource configuration.
     */
    private final Resources res;
    private final int catResID;
    /**
     * 0 means no name resource. getName then falls back to nameString, then to the field ID.
     */
    private int resID;
    private int summaryResID;
    private String summaryString;
    private int headerResID;
    private String headerString;
    private int footerResID;
    private String footerString;
    private FieldValidationCallback validationCallback;
    private String nameString;
    private Object defaultValue;
    private ResourceID iconID;
    private boolean queryDefaultUser;

    /**
     * Constructor for an uncategorized field with a name string resource.
     * @param ctxt Application context. Used to access string resources.
     * @param id Immutable field identifier.
     * @param type Field data type.
     * @param nameResID Resource ID for the field title.
     */
    public FieldInfoResource(Context ctxt, String id, Type type, int nameResID) {
        this(ctxt, id, type, nameResID, 0);
    }

    /**
     * Constructor for a field with name and category string resources.
     * @param ctxt Application context. Used to access string resources.
     * @param id Immutable field identifier.
     * @param type Field data type.
     * @param nameResID Resource ID for the field title.
     * @param categoryResID Resource ID for the field category. May be {@code 0} for an uncategorized field.
     */
    public FieldInfoResource(Context ctxt, String id, Type type, int nameResID, int categoryResID) {
        this(ctxt.getResources(), id, type, nameResID, categoryResID);
    }

   /**
     * Constructor for a field with name and category string resources.
     * @param res Resource object to get strings from.
     * @param id Immutable field identifier.
     * @param type Field data type.
     * @param nameResID Resource ID for the field title. May be {@code 0} for no name.
     * @param categoryResID Resource ID for the field category. May be {@code 0} for an uncategorized field.
     */
    public FieldInfoResource(Resources res, String id, Type type, int nameResID, int categoryResID) {
        super(id, type);
        this.res = res;
        resID = nameResID;
        catResID = categoryResID;
    }

    public FieldInfoResource withDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldInfoResource withFlags(SettingsContract.FieldFlag... flags) {
        super.setFlags(flags);
        return this;
    }

    @Override
    protected boolean isOverrideValidationRequired() {
        // Override validation is required only once withValidation has set a non-null callback.
        return validationCallback != null;
    }

    /**
     * The resource ID wins over nameString. With neither set, the field ID serves as the name.
     */
    public String getName() {
        if (resID != 0)
            return res.getString(resID);
        else if (nameString != null)
            return nameString;
        else
            return getID();
    }

    public FieldInfoResource withDisplayType(String type) {
        setDisplayType(type);
        return this;
    }

    /**
     * Gets the category of the Field.
     * @return Field category, or null for an uncategorized field.
     */
    @Override
    public String getCategory() {
        // A category resource of 0 marks the field uncategorized and yields null.
        return catResID != 0 ? res.getString(catResID) : null;
    }

    /**
     * Gets a longer description about the field, possibly to be shown to
     * a user through a tooltip or information popup.
     * @return Field description.
     */
    public String getSummary() {
        return getStringValue(summaryResID, summaryString);
    }

    public String getHeader() {
        return getStringValue(headerResID, headerString);
    }

    public String getFooter() {
        return getStringValue(footerResID, footerString);
    }

    /**
     * A nonzero resource ID wins. Otherwise the plain string is returned, which may be null.
     */
    private String getStringValue(int resource, String string) {
        if (resource != 0)
            return res.getString(resource);
        return string;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public FieldInfoResource withIconResource(int baseId) {
        return withIconResource(res, baseId);
    }

    public ResourceID getIconResource() {
        return iconID;
    }

    /**
     * Assigns the resource used to provide the icon. Only the package name and the
     * resource entry name are stored, not the Resources object.
     * @param res Resources used to look up the drawable
     * @param baseId drawable id for the given {@code Resources} handle, or {@code 0} for no icon.
     * @return this FieldInfoResource object
     */
    public FieldInfoResource withIconResource(Resources res, int baseId) {
        if (baseId == 0)
            iconID = null;
        else {
            // Resources.getResourcePackageName throws Resources.NotFoundException when baseId is
            // not known to this handle.
            final String pkg = res.getResourcePackageName(baseId);
            final String name = res.getResourceEntryName(baseId);
            iconID = new ResourceID(pkg, name);
        }
        return this;
    }

    /**
     * Add a non-localized option to the field.
     *
     * @param value option value
     * @param summary option summary
     * @return FieldInfoResource object that was originally created.
     */
    public FieldInfoResource addSimpleOption(String value, String summary) {
        // Only types that allow options accept them. Any other type throws before the map is
        // touched.
        if (!type.allowsOptions()) {
            throw new IllegalArgumentException("Field " + getID()
                    + " cannot add options because it is of type " + type);
        }

        // The map is created on first use. LinkedHashMap keeps options in insertion order, and
        // re-adding a value replaces its summary but keeps its position.
        if (choices == null)
            choices = new LinkedHashMap<>();
        choices.put(value, summary);
        return this;
    }

    /**
     * Sets the name resource of the field
     *
     * @param resid Field name resource
     * @return true if the field name was changed; false otherwise.
     */
    public boolean setName(int resid) {
        // An unchanged ID returns false without touching nameString. Setting 0 clears both, so
        // getName falls back to the field ID.
        if (resID != resid) {
            resID = resid;
            nameString = null;
            return true;
        }
        return false;
    }

    public FieldInfoResource withValidation(FieldValidationCallback validationCallback) {
        this.validationCallback = validationCallback;
        return this;
    }

    public FieldValidationCallback getValidationCallback() {
        return validationCallback;
    }

    /**
     * The resource and string forms of the summary exclude each other, so the last call wins.
     */
    public FieldInfoResource withSummary(int summaryResID) {
        this.summaryResID = summaryResID;
        summaryString = null;
        return this;
    }

    /**
     * The resource ID is reset so that getSummary returns this string instead of a resource.
     */
    public FieldInfoResource withSummary(String summaryTemplate) {
        summaryString = summaryTemplate;
        summaryResID = 0;
        return this;
    }

    public FieldInfoResource withHeader(int headerResID) {
        this.headerResID = headerResID;
        headerString = null;
        return this;
    }

    public FieldInfoResource withFooter(int footerResID) {
        this.footerResID = footerResID;
        footerString = null;
        return this;
    }

    public FieldInfoResource withLockdownBehavior(LockdownBehavior behavior) {
        super.setLockdownBehavior(behavior);
        return this;
    }

    final public boolean isQueryDefaultUser() {
        return queryDefaultUser;
    }
}
