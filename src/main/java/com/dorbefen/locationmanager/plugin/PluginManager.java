/*
 * Decides whether a plugin is enabled for the app and runs plugin classes through reflection, with
 * every string constant coming from Application.wxhuHyGAjh. A single lazily created instance holds
 * pluginEnabled and a cached debuggable flag. checkPlugin reads the plugin event from TSConfig and
 * compares a manifest meta-data value with a digest built from the plugin name and package name.
 * It also enables plugins when the application flag test in isDebuggable passes.
 * registerPluginEvent stores the mapping before calling checkPlugin, and dispatchPlugins runs the
 * classes that pluginClasses maps to a message's integer values.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {

    public static final int PLUGIN_EVENT = 1;
    private static final String APP_KEY = Application.wxhuHyGAjh("");
    private static final String DIGEST_KEY = Application.wxhuHyGAjh("");
    private static final String LOG_PREFIX = Application.wxhuHyGAjh("");
    /**
     * Holds only PLUGIN_EVENT. Any other id yields null, and Class.forName(null) then throws
     * inside runPluginMethod, where the generic catch logs it.
     */
    private static final Map<Integer, String> pluginClasses = new HashMap<>();

    private static PluginManager instance;

    /**
     * Once true it stays true for this instance, and checkPlugin then skips every check.
     */
    private Boolean pluginEnabled = false;
    /**
     * null means not yet computed; isDebuggable fills it on first use.
     */
    private Boolean debuggable = null;

    static {
        pluginClasses.put(PLUGIN_EVENT, Application.wxhuHyGAjh(""));
    }

    /**
     * Returns the shared instance.
     */
    public static PluginManager getInstance() {
        // The unsynchronized check is paired with a recheck under the class lock in
        // createInstance, so racing threads still store a single instance.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logError(String msg, final String packageName) {
        TSLog.logger.error(TSLog.error(msg + Application.wxhuHyGAjh("") + packageName));
    }

    /**
     * Digests a string built from the plugin name, package name and fixed parts. BigInteger(1,
     * result) reads the bytes as a positive number, which is formatted using a width of twice the
     * digest length (40 for a 20-byte digest). The result is compared case-insensitively with the
     * meta-data value.
     */
    private boolean verifySignature(Context context, String plugin) {
        // Get the package name.
        final String packageName = context.getPackageName();
        String signature = readMetaData(context, plugin);
        StringBuilder sb;

        // The expected signature is read from the manifest meta data.
        if (signature ==null) {
            logError(Application.wxhuHyGAjh("") + plugin,
                    Application.wxhuHyGAjh("") + plugin +  Application.wxhuHyGAjh(""));
            return false;
        }

        MessageDigest mDigest;
        try {
            mDigest = MessageDigest.getInstance(Application.wxhuHyGAjh(""));
        } catch (Exception e) {
            logError(Application.wxhuHyGAjh("") + plugin, packageName);
            return false;
        }

        String source = plugin + Application.wxhuHyGAjh("") + packageName
                + Application.wxhuHyGAjh("") + Application.wxhuHyGAjh("");
        byte[] result;

        try {
            result = mDigest.digest(source.getBytes(Application.wxhuHyGAjh("") )) ;
            String fixedHex = Application.wxhuHyGAjh("") + result.length * 2 + Application.wxhuHyGAjh("");

            BigInteger number = new BigInteger(1, result);
            sb = new StringBuilder(String.format(fixedHex, number));
            // Any exception while digesting or formatting is logged, then falls through to the
            // same failure log and false as a mismatch.
            if (sb.toString().equalsIgnoreCase(signature)) {
                return true;
            }
        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(Application.wxhuHyGAjh("")));
        }

        logError(Application.wxhuHyGAjh("") + plugin, packageName);
        return false;
    }
    private static synchronized PluginManager createInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Returns null when the package cannot be found or the key is absent from the meta-data
     * bundle.
     */
    private String readMetaData(Context context, String plugin) {
        String value;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = app.metaData.getString(plugin);
        } catch (PackageManager.NameNotFoundException e) {
            value = null;
        }
        return value;
    }

    /**
     * The result is cached in debuggable, so the reflection lookup runs only once. Every lookup
     * failure caches false.
     */
    private boolean isDebuggable(Context context) {
        if (this.debuggable != null) {
            return this.debuggable;
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // The flag constant is looked up on ApplicationInfo via reflection.
            Class<?> appInfoCls = ApplicationInfo.class;
            Field debuggableFld = appInfoCls.getDeclaredField(Application.wxhuHyGAjh(""));
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // For a static field the object argument of getInt is ignored.
            int value = debuggableFld.getInt(debuggableFld);
            this.debuggable = ((info.flags & value) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            this.debuggable = false;
        } catch (NoSuchFieldException e) {
            this.debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            this.debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return this.debuggable;
    }

    /**
     * Every failure is logged and swallowed, so a missing class or method never reaches the
     * caller. The receiver passed to invoke the static factory is ignored.
     */
    private void runPluginMethod(Context context, String plugin) {
        try {
            Class<?> pluginClass = Class.forName(plugin);
            Class<?>[] params = new Class<?>[] {  Context.class };

            // A static factory taking a Context yields the instance, then a no-arg method is run on it.
            Method factoryMethod = pluginClass.getMethod(Application.wxhuHyGAjh(""), params);
            Method pluginMethod = pluginClass.getMethod(Application.wxhuHyGAjh(""));

            Object pluginInstance = factoryMethod.invoke(pluginClass, context);
            pluginMethod.invoke(pluginInstance);

        } catch (ClassNotFoundException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        }
    }

    /**
     * Registers the plugin for the given event and checks it.
     */
    public void registerPluginEvent(Context context, int event) {
        // Other event ids are ignored: nothing is stored and no check runs.
        if (event == PLUGIN_EVENT) {
            TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.wxhuHyGAjh(""));
            checkPlugin(context);
        }
    }

    public void dispatchPlugins(Context context, JSONObject msg) {
        // Run the plugin class mapped to each event id in the message.
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) {
            String event = keys.next();
            try {
                // Each value must be an int. A non-int value throws JSONException, which is
                // logged, and the loop goes on to the next key.
                Integer premiumEvent = msg.getInt(event);
                runPluginMethod(context, pluginClasses.get(premiumEvent));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean checkPlugin(Context context) {
        if (!this.pluginEnabled) {
            TSConfig config = TSConfig.getInstance(context);
            int pluginEvent = config.getPluginForEvent(Application.wxhuHyGAjh(""));
            // Only PLUGIN_EVENT maps to a plugin name; any other positive value leaves plugin null
            // and skips verification.
            if (pluginEvent > 0) {
                String plugin = null;
                if (pluginEvent == PLUGIN_EVENT) {
                    plugin = Application.wxhuHyGAjh("");
                }
                if (plugin != null) {
                    this.pluginEnabled = verifySignature(context, plugin);
                }
            }

            // Plugins are also enabled when the application flag check passes.
            if (!this.pluginEnabled && isDebuggable(context)) {
                this.pluginEnabled = true;
            }
        }
        return this.pluginEnabled;
    }

}
