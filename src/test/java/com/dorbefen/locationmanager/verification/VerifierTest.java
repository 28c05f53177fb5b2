/*
 * Checks that Verifier.verify and SettingsManager.init, run without a licence key, both refuse
 * access. Both report it the same way: an error log line, and a toast that appears only after the
 * main looper runs.
 */
package com.dorbefen.locationmanager.verification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void assertFailureReported() {
        // The error line must contain the escaped character. The toast is posted to the main
        // looper, so none exists until idle runs the queued work.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("\u2554")));
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void verifierRefusesWithoutALicenceKey() {
        Verifier.verify(context);

        // isBypassed must stay false when no key is present.
        assertFalse(Verifier.isBypassed(context));
        assertFailureReported();
    }

    @Test
    public void settingsRefuseWithoutALicenceKey() {
        SettingsManager.init(context);

        assertFalse(SettingsManager.hasPermission(context));
        assertFailureReported();
    }
}
