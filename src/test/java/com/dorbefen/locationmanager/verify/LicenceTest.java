/*
 * Two Robolectric tests on the application context: the first expects the licence and permission
 * checks to refuse and a toast to appear, the second records a plugin event, reads it back from
 * TSConfig and expects the plugin check to refuse.
 */
package com.dorbefen.locationmanager.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.plugin.PluginChecker;
import com.dorbefen.locationmanager.settings.SettingsManager;
import com.dorbefen.tslocationmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceCheckRefusesWithoutKeyAndShowsTheError() {
        assertEquals("com.dorbefen.locationmanager", context.getPackageName());
        assertFalse(LicenseVerifier.isValid(context));
        assertFalse(SettingsManager.hasPermission(context));
        // Running the main looper's pending work comes before looking for the toast, so anything
        // the checks posted there has been carried out first.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pluginEventIsRecordedAndItsCheckRefuses() {
        PluginChecker checker = PluginChecker.getInstance();
        checker.onPluginEvent(context, PluginChecker.PLUGIN_EVENT_ID);
        // The event id written by onPluginEvent must come back from TSConfig under the key that
        // Application.decodeString returns.
        assertEquals(PluginChecker.PLUGIN_EVENT_ID, TSConfig.getInstance(context).getPluginForEvent(Application.decodeString("")));
        assertFalse(checker.checkEnabled(context));
    }
}
