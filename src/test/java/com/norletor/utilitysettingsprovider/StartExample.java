/*
 * Runs the app under Robolectric as a system app, registers four providers of other packages,
 * seeds the region provider with two regions and a current one, then walks five sections of this
 * app's settings providers. For each section it prints the section row, every field row of its
 * Settings path and the option rows of each field, one printed line per cursor row. It asserts
 * nothing, and every query result is used without a null check, so only an exception fails it.
 */
package com.norletor.utilitysettingsprovider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.networksettingsprovider.NetworkStatusProvider;
import com.norletor.smartregion.data.RegionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smart.settings.advanced.AdvancedSettingsProvider;

/**
 * The start: Robolectric loads the app from its manifest, as Android would, and this reads each
 * settings section the way the settings UI does, printing its row, its fields and their options.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Each name becomes the authority com.norletor.utilitysettingsprovider.<name>, so a section
     * added here needs a provider registered under that authority.
     */
    private static final String[] SECTIONS = {"diagnostics", "security", "cloud", "installedapps", "screensharing"};

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The platform installs this app as a system app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;

        // The other apps' providers, as the device has them.
        Robolectric.setupContentProvider(SmartSettingsProvider.class, SmartSettingsProvider.AUTHORITY);
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
        Robolectric.setupContentProvider(NetworkStatusProvider.class, NetworkStatusProvider.AUTHORITY);
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        // Two regions, default and US, each with its own metrics URL; see insertRegion.
        insertRegion(resolver, "default", "Europe");
        insertRegion(resolver, "US", "United States");
        // This row goes to the region path, unlike the regions path that insertRegion uses, and
        // names US as the current region code.
        ContentValues current = new ContentValues();
        current.put("REGION_CODE", "US");
        resolver.insert(Uri.withAppendedPath(RegionProvider.CONTENT_URI, "region"), current);

        for (String section : SECTIONS) {
            Uri uri = Uri.parse("content://com.norletor.utilitysettingsprovider." + section);
            print(section, resolver.query(uri, null, null, null, null));
            // Each field row must carry an id column, since getColumnIndexOrThrow throws
            // IllegalArgumentException otherwise, which ends the run.
            Cursor fields = resolver.query(Uri.withAppendedPath(uri, "Settings"), null, null, null, null);
            while (fields.moveToNext()) {
                printRow("  field", fields);
                String id = fields.getString(fields.getColumnIndexOrThrow("id"));
                // The options path nests under the field, e.g. a field with id 42 gives the path
                // Settings/42/options under the section's authority.
                print("    option", resolver.query(Uri.withAppendedPath(uri, "Settings/" + id + "/options"), null, null, null, null));
            }
            // Closed here because this cursor is read row by row through printRow rather than
            // handed to print, which closes only the cursors it gets.
            fields.close();
        }
    }

    /**
     * Adds a region in two inserts: its name in the regions table, and in the url table a metrics
     * URL keyed by code and service, whose last segment is the code (code US gives a URL ending in
     * metrics/US).
     */
    private static void insertRegion(ContentResolver resolver, String code, String name) {
        ContentValues region = new ContentValues();
        region.put("REGION_CODE", code);
        region.put("REGION_NAME", name);
        resolver.insert(Uri.withAppendedPath(RegionProvider.CONTENT_URI, "regions"), region);
        ContentValues url = new ContentValues();
        url.put("REGION_CODE", code);
        url.put("SERVICE", "metrics");
        url.put("URL", "https://localhost/metrics/" + code);
        resolver.insert(Uri.withAppendedPath(RegionProvider.CONTENT_URI, "url"), url);
    }

    /**
     * Prints every remaining row under the label, then closes the cursor; the indent in the label
     * shows how rows nest.
     */
    private static void print(String label, Cursor cursor) {
        while (cursor.moveToNext()) {
            printRow(label, cursor);
        }
        cursor.close();
    }

    /**
     * Builds one line of the form label: column=value for each column of the current row, reading
     * every value as a string; a null value prints as null, as StringBuilder.append does.
     */
    private static void printRow(String label, Cursor cursor) {
        StringBuilder row = new StringBuilder(label).append(':');
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
        }
        System.out.println(row);
    }
}
