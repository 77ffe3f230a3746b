/*
 * Keeps one process-wide wrapper around the app's default SharedPreferences, seeds it from the
 * default_settings XML resource, and offers typed get and put calls on it. getInstance builds the
 * instance once and runs init. init reads the version attribute of the settings element and
 * compares it with the version stored under KEY_DEFAULT_SETTINGS_VERSION. Only when they differ,
 * or a master reset is asked for, does it pass the setting elements through SettingsParser into
 * one editor that is applied at the end. Entries marked runtime keep a value already present
 * unless a master reset runs. The typed getters fall back to the caller's default on an empty key,
 * before init, or when the stored type differs.
 */
package com.selvebex.blewatch.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.blewatch.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * class :Settings
 * use: provide the way to get/set settings of application instantly
 */
public class Settings {
    private static final String TAG = "Settings";
    private static final boolean DEBUG = true;
    /**
     * Single shared instance, created lazily under the class lock by getInstance or masterReset
     * and never replaced once set.
     */
    private static Settings sInstance = null;

    /** Context of settings */
    protected Context mContext;

    /** Shared preferences */
    private SharedPreferences mPrefs;

    /**
     * Returned by getSettingsversion when no default-settings version has been stored yet; init
     * treats that as the first run.
     */
    private static final int NO_VERSION = -1;

    /** Key of the version number of default settings */
    private static final String KEY_DEFAULT_SETTINGS_VERSION = "key_default_settings_version";

    /**
     * Preference keys shared with UiConfig; applySetting recognises these names in the XML and
     * picks the stored type for each, so a key added here also needs a branch there to be seeded
     * from defaults.
     */
    public static final String KEY_FIST_ENTRY_TYPE_SELECT_ACTIVITY = "key_first_entry_type_select_activity";
    public static final String KEY_LAST_CHECK_UPDATE_TIME = "key_last_check_update_time";
    public static final String KEY_LAST_GUIDANCE_TYPE = "key_last_guidance_type";
    public static final String KEY_FIRST_SHAPING_GUIDANCE = "key_first_shaping_guidance";
    public static final String KEY_FIRST_PREGNANCY_GUIDANCE = "key_first_pregnancy_guidance";
    public static final String KEY_FIRST_SHOW_SPALSH = "key_first_show_splash";
    public static final String KEY_LAST_AUTO_CLOUD_SYNC_TIME = "key_last_auto_cloud_sync_time";
    public static final String KEY_IGNORE_UPDATE_VERSION = "key_ignore_update_version";
    public static final String KEY_FIST_ENTRY_APP = "key_first_entry_app";
    public static final String KEY_LAST_BLE_SYNC_TIME = "key_last_ble_sync_time";
    public static final String KEY_LAST_SYNC_BATTERY = "key_last_ble_sync_battery";
    public static final String KEY_HIGHLIGHT_TYPE = "key_highlight_type";
    public static final String KEY_SYNC_DUEDATE_FAILED = "key_sync_duedate_failed";
    public static final String KEY_SYNC_GOALVALUE_FAILED = "key_sync_goalvalue_failed";
    public static final String KEY_BIND_SN = "key_bind_sn";
    public static final String KEY_DEVICES_ADDRESS = "key_devices_address";
    public static final String KEY_LAST_TOKEN = "key_last_tokne";

    /**
     * Values for KEY_HIGHLIGHT_TYPE; UiConfig uses the pregnancy value when nothing is stored.
     */
    public static final int HIGHLIGHT_TYPE_PREGNANCY = 0;
    public static final int HIGHLIGHT_TYPE_SHAPING = 1;

    /** The exception during parsing the default settings xml */
    class SettingsException extends Exception {
    }

    /**
     * Protected constructor that should be subclassed.
     *
     * @param context The Context to use
     */
    protected Settings(Context context) {
        // The singleton keeps the application context rather than whatever context was passed in;
        // when getApplicationContext returns null, the given context is kept instead.
        mContext = context.getApplicationContext();
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Returns null for a null context. The first successful call builds the instance and runs
     * init; later calls return the same object and ignore their context, so through this path the
     * XML defaults are checked once per process.
     */
    public static synchronized Settings getInstance(Context context) {
        if (context == null) {
            Log.i(TAG, "context is null");
            return null;
        }
        // if this is the first time, create instance and init the instance
        if (sInstance == null) {
            sInstance = createInstance(context);
            if (sInstance != null) {
                sInstance.init();
            } else {
                Log.i(TAG, "Create instance failed");
            }
        }
        return sInstance;
    }

    /**
     * Forces every XML default to be written again, runtime entries included. If no instance
     * exists yet, one is created without the plain init, because the reset pass itself loads
     * mPrefs and stores the version; a later getInstance then reuses that instance without running
     * init again.
     */
    public static synchronized void masterReset(Context context) {
        if (context == null) {
            Log.i(TAG, "context is null");
            return;
        }

        if (sInstance == null) {
            sInstance = createInstance(context);
        }

        if (sInstance != null) {
            sInstance.masterReset();
        } else {
            Log.w(TAG, "Can not do master reset for sInstance is null");
        }
    }

    private static Settings createInstance(Context context) {
        return new Settings(context);
    }

    /**
     * Read default settings from default_settings.xml
     */
    public void init() {
        init(mContext, false);
    }

    /**
     * Settings are reset, even user changed values. After that the default values are loaded and
     * applied
     */
    public void masterReset() {
        init(mContext, true);
    }

    /**
     * Actually read default settings from default_settings.xml and apply them to SharedPreferences
     * 
     * @param isMasterReset <code>true</code> triggers a complete reset of all settings, even user-changed values is
     *            overwritten
     */
    protected void init(Context context, boolean isMasterReset) {
        // mPrefs is only assigned here, so the typed put methods need init or masterReset to have
        // run first. All default values are staged in this single editor and written together at
        // the end.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = mPrefs.edit();

        /*
         * If we have a new version of the default settings, apply them
         */
        XmlResourceParser xppDefault = null;
        // appliedOk is set only after parser.apply returns without error, and it decides whether
        // the staged editor is written.
        boolean appliedOk = false;
        boolean firstTime = false;

        try {
            // May throw Resources.NotFoundException; that path logs, leaves appliedOk false and
            // writes nothing.
            xppDefault = getDefaultSettingsResourceId();
            // do parse default_settings.xml
            SettingsParser parser = new SettingsParser(xppDefault, isMasterReset);
            int oldVersion = getSettingsversion();
            int newVersion = parser.getVersion();
            // do apply the settings while version changed or do master reset
            if ((oldVersion != newVersion) || isMasterReset) {
                if (DEBUG) {
                    Log.v(TAG, "Applying default settings");
                }
                // do modify its value which store in the sharepreference
                parser.apply(mPrefs, editor);
                editor.putInt(KEY_DEFAULT_SETTINGS_VERSION, newVersion);
                appliedOk = true;
                if (oldVersion == NO_VERSION) {
                    firstTime = true;
                }
            }
        } catch (SettingsException e) {
            appliedOk = false;
            Log.e(TAG, "Applying default settings failed", e);
        } catch (Resources.NotFoundException e) {
            Log.i(TAG, "Settings resource not found", e);
        } finally {
            // close the xml resource
            if (xppDefault != null) {
                // The resource parser is closed on every path, failures included.
                xppDefault.close();
            }
        }

        // Editor.apply updates the in-memory preferences at once and writes to disk
        // asynchronously.
        if (appliedOk || firstTime) {
            editor.apply();
            if (DEBUG) {
                Log.v(TAG, "Settings committed");
            }
        }
    }

    /*
     * public interface the interfaces below is called by other view
     */
    public boolean getBoolean(String key, boolean defValue) {
        // The caller's default is returned for a null or empty key, before init has loaded mPrefs,
        // and when the key holds another type, in which case SharedPreferences throws
        // ClassCastException and only a warning is logged.
        boolean res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getBoolean(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a boolean setting item");
            }
        }
        return res;
    }

    /**
     * Each put uses its own editor and applies at once, asynchronously on disk; mPrefs must
     * already be set by init.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public int getInt(String key, int defValue) {
        // Same fallbacks as getBoolean; a stored boolean or long under the key yields defValue.
        int res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getInt(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a int setting item");
            }
        }
        return res;
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public long getLong(String key, long defValue) {
        // A value stored with putInt is not widened to long, so it also yields defValue through
        // the ClassCastException branch.
        long res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getLong(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a int setting item");
            }
        }
        return res;
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public String getString(String key, String defValue) {
        // Same fallbacks as getBoolean, applied to string values.
        String res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getString(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a string setting item");
            }
        }
        return res;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Get the version number of the default settings from shared prefs
     * 
     * @return The currently loaded version
     */
    protected synchronized int getSettingsversion() {
        // Reads the version written by the last successful default pass, or NO_VERSION if none.
        return mPrefs.getInt(KEY_DEFAULT_SETTINGS_VERSION, NO_VERSION);
    }

    /**
     * Get the xml parser for the default_settings.xml file
     * 
     * @return The xml parser for the default_settings.xml
     */
    XmlResourceParser getDefaultSettingsResourceId() {
        // Loads the compiled default_settings XML; the caller owns the returned parser and must
        // close it.
        return mContext.getResources().getXml(R.xml.default_settings);
    }

    /*
     * Inner class SettingsParser
     */
    private class SettingsParser {
        /** XML tags */
        private static final String TAG_SETTINGS = "settings";
        /**
         * Each setting element carries a key attribute, an optional runtime attribute, and its
         * value as text content.
         */
        private static final String TAG_SETTING = "setting";

        /** XML attributes */
        private static final String ATTR_VERSION = "version";
        private static final String ATTR_KEY = "key";
        /**
         * When the runtime attribute is "true" in any letter case, the XML value only seeds a key
         * not yet stored; a missing or other value parses as false, so the default overwrites the
         * stored one on every applied pass.
         */
        private static final String ATTR_RUNTIME = "runtime";

        /**
         * Shared cursor: parseVersion and apply both advance it, so the constructor must run
         * before apply, and a second apply would start at the document end and stage nothing.
         */
        private XmlPullParser mXpp;
        private int mVersion;
        /**
         * Set by apply; the put helpers stage into mEditor and check mPrefs for existing keys, so
         * they only work during apply.
         */
        private SharedPreferences.Editor mEditor;
        /**
         * Shadows the outer mPrefs and holds the same preferences passed to apply.
         */
        private SharedPreferences mPrefs;

        /**
         * Overrides the runtime protection in every put helper.
         */
        private boolean mIsMasterReset = false;

        /**
         * Create a new parser for a xml parser instance. Parsing will start at the current position of xpp.
         * 
         * @param xpp The xmlPullParser that is loaded with a xml file
         * @param isMasterReset <code>true</code> triggers a complete reset of all settings
         * @throws SettingsException
         */
        public SettingsParser(XmlPullParser xpp, boolean isMasterReset) throws SettingsException {
            mXpp = xpp;
            // Reading the version here means a malformed document fails construction before
            // anything is staged.
            mVersion = parseVersion();
            mIsMasterReset = isMasterReset;
        }

        /**
         * Reads the xml and returns the version attribute from the settings tag
         * 
         * @return The version number as int. If no settings tag was found its 0.
         * @throws SettingsException
         */
        private int parseVersion() throws SettingsException {
            try {
                // Returns 0 when the document has no settings element. A missing or non-numeric
                // version attribute makes parseInt throw, which, like any parser error, becomes a
                // SettingsException.
                int eventType = mXpp.getEventType();
                // reach the end of the file, return zero
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // look for the settings tags
                    if (eventType == XmlPullParser.START_TAG && mXpp.getName().equals(TAG_SETTINGS)) {
                        String versionString = mXpp.getAttributeValue(null, ATTR_VERSION);
                        return Integer.parseInt(versionString);
                    }
                    // loop to the next tags
                    eventType = mXpp.next();
                }
            } catch (Exception e) {
                throw new SettingsException();
            }
            return 0;
        }

        public int getVersion() {
            return mVersion;
        }

        /**
         * Will try to parse the xml and apply the key value pairs to the shared preferences.
         * 
         * @param editor The <code>Editor</code> to use
         * @throws SettingsException
         */
        public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) throws SettingsException {
            mPrefs = prefs;
            mEditor = editor;
            try {
                int eventType = mXpp.getEventType();
                // Search for the tag <setting>
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Setting elements placed before the settings element are not seen, because
                    // the scan resumes where parseVersion stopped.
                    if (eventType == XmlPullParser.START_TAG && mXpp.getName().equals(TAG_SETTING)) {
                        // read setting attributes
                        String settingKey = mXpp.getAttributeValue(null, ATTR_KEY);
                        String settingRuntimeString = mXpp.getAttributeValue(null, ATTR_RUNTIME);

                        // the next event should always be TEXT. It contains the setting value.
                        if (mXpp.next() == XmlPullParser.TEXT) {
                            String settingValue = mXpp.getText();
                            if (settingValue != null) {
                                try {
                                    // IllegalArgumentException covers NumberFormatException from
                                    // the int and long helpers and the boolean helper's own
                                    // rejection, so one bad value is logged and the remaining
                                    // settings still apply. Any other runtime exception, such as a
                                    // null key from a setting without a key attribute, ends the
                                    // whole pass as a SettingsException.
                                    applySetting(settingKey, settingValue, Boolean.parseBoolean(settingRuntimeString));
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Illegal value in cmz: " + settingKey + " = " + settingValue);
                                }
                            }
                        }
                    }
                    eventType = mXpp.next();
                }
            } catch (XmlPullParserException e) {
                throw new SettingsException();
            } catch (IOException e) {
                throw new SettingsException();
            } catch (RuntimeException e) {
                throw new SettingsException();
            }
        }

        /**
         * Maps each recognised key to its stored type: booleans for the first-time and sync-failed
         * flags, longs for the time keys, ints for battery, highlight and guidance type, strings
         * for the rest. Keys not listed fall through every branch and are ignored.
         */
        private void applySetting(String key, String value, boolean runtime) throws IllegalArgumentException {
            /*
             * ---------------------------
             * application data
             * ---------------------------
             */
            if (key.equals(KEY_FIST_ENTRY_APP)) {
                putBoolean(KEY_FIST_ENTRY_APP, value, runtime);
            } else if (key.equals(KEY_FIST_ENTRY_TYPE_SELECT_ACTIVITY)) {
                putBoolean(KEY_FIST_ENTRY_TYPE_SELECT_ACTIVITY, value, runtime);
            } else if (key.equals(KEY_LAST_CHECK_UPDATE_TIME)) {
                putLong(KEY_LAST_CHECK_UPDATE_TIME, value, runtime);
            } else if (key.equals(KEY_LAST_AUTO_CLOUD_SYNC_TIME)) {
                putLong(KEY_LAST_AUTO_CLOUD_SYNC_TIME, value, runtime);
            } else if (key.equals(KEY_IGNORE_UPDATE_VERSION)) {
                putString(KEY_IGNORE_UPDATE_VERSION, value, runtime);
            } else if (key.equals(KEY_IGNORE_UPDATE_VERSION)) {
                putString(KEY_IGNORE_UPDATE_VERSION, value, runtime);
            } else if (key.equals(KEY_LAST_BLE_SYNC_TIME)) {
                putLong(KEY_LAST_BLE_SYNC_TIME, value, runtime);
            } else if (key.equals(KEY_LAST_SYNC_BATTERY)) {
                putInt(KEY_LAST_SYNC_BATTERY, value, runtime);
            } else if (key.equals(KEY_FIRST_SHAPING_GUIDANCE)) {
                putBoolean(KEY_FIRST_SHAPING_GUIDANCE, value, runtime);
            } else if (key.equals(KEY_FIRST_PREGNANCY_GUIDANCE)) {
                putBoolean(KEY_FIRST_PREGNANCY_GUIDANCE, value, runtime);
            } else if (key.equals(KEY_HIGHLIGHT_TYPE)) {
                putInt(KEY_HIGHLIGHT_TYPE, value, runtime);
            } else if (key.equals(KEY_FIRST_SHOW_SPALSH)) {
                putBoolean(KEY_FIRST_SHOW_SPALSH, value, runtime);
            } else if (key.equals(KEY_SYNC_DUEDATE_FAILED)) {
                putBoolean(KEY_SYNC_DUEDATE_FAILED, value, runtime);
            } else if (key.equals(KEY_SYNC_GOALVALUE_FAILED)) {
                putBoolean(KEY_SYNC_GOALVALUE_FAILED, value, runtime);
            } else if (key.equals(KEY_DEVICES_ADDRESS)) {
                putString(KEY_DEVICES_ADDRESS, value, runtime);
            } else if (key.equals(KEY_LAST_GUIDANCE_TYPE)) {
                putInt(KEY_LAST_GUIDANCE_TYPE, value, runtime);
            } else if (key.equals(KEY_BIND_SN)) {
                putString(KEY_BIND_SN, value, runtime);
            } else if (key.equals(KEY_LAST_TOKEN)) {
                putString(KEY_LAST_TOKEN, value, runtime);

            }
        }

        private void putAndCommitString(String key_name, String value, boolean isRuntime,
                SharedPreferences share_preference) {
            if (!isRuntime || !share_preference.contains(key_name) || mIsMasterReset) {
                SharedPreferences.Editor shareEditer = share_preference.edit();
                shareEditer.putString(key_name, value);
                shareEditer.apply();
            }
        }

        private void putString(String key_name, String value, boolean isRuntime) {
            // Staged only when the entry is not runtime, the key is absent, or a master reset
            // runs. Example: runtime="true" with a stored value and no reset keeps the stored
            // value; the same entry without runtime replaces it.
            if (!isRuntime || !mPrefs.contains(key_name) || mIsMasterReset) {
                mEditor.putString(key_name, value);
            }
        }

        private void putInt(String key_name, String value, boolean isRuntime) throws IllegalArgumentException {
            if (!isRuntime || !mPrefs.contains(key_name) || mIsMasterReset) {
                // The number is parsed only when the value is written, so a bad number in a
                // runtime entry that is skipped raises nothing.
                mEditor.putInt(key_name, Integer.parseInt(value));
            }
        }

        private void putLong(String key_name, String value, boolean isRuntime) throws IllegalArgumentException {
            if (!isRuntime || !mPrefs.contains(key_name) || mIsMasterReset) {
                mEditor.putLong(key_name, Long.parseLong(value));
            }
        }

        private void putBoolean(String key_name, String value, boolean isRuntime) throws IllegalArgumentException {
            if (!isRuntime || !mPrefs.contains(key_name) || mIsMasterReset) {
                boolean b_value;
                // Accepts true or false in any letter case; any other text, such as " true" with a
                // leading space, throws and is logged by apply.
                if (value.equalsIgnoreCase("true")) {
                    b_value = true;
                } else if (value.equalsIgnoreCase("false")) {
                    b_value = false;
                } else {
                    throw new IllegalArgumentException();
                }
                mEditor.putBoolean(key_name, b_value);
            }
        }
    }
}
