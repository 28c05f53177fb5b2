/*
 * Checks PluginManager in the Robolectric application. Registering PLUGIN_EVENT records it in
 * TSConfig, yet checkPlugin still returns false. Dispatching that event logs an error that names
 * ClassNotFoundException.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registeredPluginIsRecordedAndRefusedWithoutASignature() {
        PluginManager.getInstance().registerPluginEvent(context, PluginManager.PLUGIN_EVENT);

        // checkPlugin stays false even though the registration is recorded.
        assertEquals(PluginManager.PLUGIN_EVENT, TSConfig.getInstance(context).getPluginForEvent(Application.wxhuHyGAjh("")));
        assertFalse(PluginManager.getInstance().checkPlugin(context));
    }

    @Test
    public void dispatchLogsAPluginItCannotLoad() throws Exception {
        PluginManager.getInstance().dispatchPlugins(context, new JSONObject().put("event", PluginManager.PLUGIN_EVENT));

        // ShadowLog collects the Log calls made during the test, and the dispatch is expected to
        // log at ERROR rather than throw.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("ClassNotFoundException")));
    }
}
