package com.norletor.settingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norletor.utilitysettingsprovider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FieldInfoResource's own rules, as the sections use them.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldInfoResourceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nameFallsBackToTheIdAndSetNameSaysWhetherItChanged() {
        FieldInfoResource field = new FieldInfoResource(context, "lockdown_key", FieldInfo.Type.Action, 0);
        assertEquals("lockdown_key", field.getName());

        assertTrue(field.setName(R.string.lockdown_lock_name));
        assertEquals("Lock settings", field.getName());
        assertFalse(field.setName(R.string.lockdown_lock_name));
        assertTrue(field.setName(R.string.lockdown_unlock_name));
        assertEquals("Unlock settings", field.getName());
    }

    @Test
    public void onlyActionAndChoiceTakeOptions() {
        FieldInfoResource action = new FieldInfoResource(context, "InstallCerts", FieldInfo.Type.Action, 0)
                .addSimpleOption("action", "com.norletor.credentials.INSTALL_CERTIFICATE");
        assertEquals("com.norletor.credentials.INSTALL_CERTIFICATE", action.getChoices().get("action"));

        FieldInfoResource bool = new FieldInfoResource(context, "chatty_logs", FieldInfo.Type.Boolean, 0);
        assertThrows(IllegalArgumentException.class, () -> bool.addSimpleOption("action", "x"));
        assertNull(bool.getChoices());
    }

    @Test
    public void summaryFormsExcludeEachOther() {
        FieldInfoResource field = new FieldInfoResource(context, "SaveLogFileUsb", FieldInfo.Type.Action, 0)
                .withSummary(R.string.insert_usb_summary);
        assertEquals("Insert a USB drive to save the log files", field.getSummary());
        field.withSummary("");
        assertEquals("", field.getSummary());
        field.withSummary(R.string.progress_dialog_collecting_logs);
        assertEquals("Collecting log files…", field.getSummary());
    }
}
