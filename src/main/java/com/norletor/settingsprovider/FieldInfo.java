package com.norletor.settingsprovider;

import com.norletor.settingsprovider.contracts.SettingsContract.FieldFlag;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;

import java.util.Collections;
import java.util.Map;

/**
 * A field of a settings section: its immutable ID and type, its flags, display type and lockdown
 * behaviour. Texts are left to subclasses such as FieldInfoResource.
 */
public class FieldInfo {

    /**
     * Data type of a field.
     */
    public enum Type {
        Action,
        Boolean,
        Choice,
        String;

        /**
         * Only Action and Choice fields carry simple options. An Action carries its intent action
         * as option "action".
         */
        public boolean allowsOptions() {
            return this == Action || this == Choice;
        }
    }

    private final String id;
    protected final Type type;
    /**
     * Simple options, value to summary, in the order added. Null until the first one is added.
     */
    protected Map<String, String> choices;
    /**
     * FieldFlag bits, 1 << ordinal().
     */
    private int flags;
    private String displayType;
    private LockdownBehavior lockdownBehavior = LockdownBehavior.Accessible;

    public FieldInfo(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getID() {
        return id;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return Field category, or null for an uncategorized field.
     */
    public String getCategory() {
        return null;
    }

    /**
     * Whether a change of this field must be validated by the section before it is made.
     */
    protected boolean isOverrideValidationRequired() {
        return false;
    }

    public final boolean isValidationRequired() {
        return isOverrideValidationRequired();
    }

    public void setFlag(FieldFlag flag, boolean set) {
        if (set)
            flags |= 1 << flag.ordinal();
        else
            flags &= ~(1 << flag.ordinal());
    }

    /**
     * Replaces all flags: the given ones are set, every other one is cleared.
     */
    public void setFlags(FieldFlag... flags) {
        this.flags = 0;
        for (FieldFlag flag : flags) {
            setFlag(flag, true);
        }
    }

    /**
     * @return the FieldFlag bits, 1 << ordinal() each.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @param displayType how the UI shows the field, e.g. "checkbox" or "intentaction"; null for
     *                    the type's usual look.
     */
    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setLockdownBehavior(LockdownBehavior behavior) {
        lockdownBehavior = behavior;
    }

    public LockdownBehavior getLockdownBehavior() {
        return lockdownBehavior;
    }

    /**
     * @return the simple options, value to summary in the order added, or null when there are none.
     */
    public Map<String, String> getChoices() {
        return choices != null ? Collections.unmodifiableMap(choices) : null;
    }
}
