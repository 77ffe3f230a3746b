/*
 * Holds an in-memory copy of the app's stored flags, times and identifiers in static fields,
 * loaded from Settings by init. Getters return the cached copy without reading preferences; each
 * setter updates the cache and then writes the same value through the matching Settings put
 * method. init must run with a non-null context before any setter, because the setters call the
 * Settings instance that init stores. The login user id is kept only in memory.
 */
package com.selvebex.blewatch.settings;

import android.content.Context;
import android.text.TextUtils;

import com.selvebex.blewatch.utils.Constants;

public class UiConfig {

    private static final String TAG = "UiConfig";
    private static final boolean DEBUG = false;

    private static Context mContext;

    /**
     * Null until init runs; every setter dereferences it.
     */
    private static Settings mSettings = null;

    /**
     * These initializers only hold until init, which replaces each field with the stored value or
     * init's own fallback.
     */
    private static boolean mIsFirstEntryApp = true;
    private static boolean mIsFirstEntryTypeSelectActivity = true;
    private static long mLastCheckUpdateTime = 0;
    private static long mLastAutoCloudSyncTime = 0;
    private static String mIgnoreUpdateVersion;

    // store the UserId of the last logged in user
    private static int mLoginUserId = 0;
    private static boolean mIsFirstShapingGuidance = true;
    private static boolean mIsFirstPregnancyGuidance = true;
    private static boolean mIsFirstShowSplash = true;
    /**
     * Before init these flags read true, but init falls back to false when nothing is stored, so
     * on a fresh install both report false after init.
     */
    private static boolean syncDuedateFailed = true;
    private static boolean syncGoalvalueFailed = true;
    // used to record last sync time of bluethooth device
    private static long mLastBleSyncTime;
    private static int mLastSyncBattery;
    private static int mHighLightType = Settings.HIGHLIGHT_TYPE_PREGNANCY;
    private static String mDevicesAddress = "";
    private static int mLastGuidanceType = Constants.GUIDANCE_TYPE_PREGNANCY;
    private static String mBindSn = "";
    private static String mLastToken = "";

    /**
     * Only this entry point is synchronized on the class; the getters and setters are not.
     */
    public synchronized static void init(Context context) {
        init(context, null);
    }

    /**
     * The settings parameter lets a caller supply an instance; the public path passes null and
     * uses the singleton, whose first creation also seeds defaults from the XML. Calling init
     * again reloads every cached field from preferences.
     */
    private static void init(Context context, Settings settings) {
        mContext = context;

        if (settings == null) {
            mSettings = Settings.getInstance(mContext);
        } else {
            mSettings = settings;
        }
        // initialize the boolean value according to settings's value
        mIsFirstEntryApp = mSettings.getBoolean(Settings.KEY_FIST_ENTRY_APP, true);
        mIsFirstEntryTypeSelectActivity = mSettings.getBoolean(Settings.KEY_FIST_ENTRY_TYPE_SELECT_ACTIVITY, true);
        // read last check update information from settings prefs
        mLastCheckUpdateTime = mSettings.getLong(Settings.KEY_LAST_CHECK_UPDATE_TIME, 0);
        mLastAutoCloudSyncTime = mSettings.getLong(Settings.KEY_LAST_AUTO_CLOUD_SYNC_TIME, 0);

        // Falls back to "1.0" when no ignored version has been stored.
        mIgnoreUpdateVersion = mSettings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, "1.0");
        mLastBleSyncTime = mSettings.getLong(Settings.KEY_LAST_BLE_SYNC_TIME, 0);
        // Reads Integer.MAX_VALUE when no battery level has ever been stored.
        mLastSyncBattery = mSettings.getInt(Settings.KEY_LAST_SYNC_BATTERY, Integer.MAX_VALUE);
        mIsFirstShapingGuidance = mSettings.getBoolean(Settings.KEY_FIRST_SHAPING_GUIDANCE, true);
        mIsFirstPregnancyGuidance = mSettings.getBoolean(Settings.KEY_FIRST_PREGNANCY_GUIDANCE, true);
        mHighLightType = mSettings.getInt(Settings.KEY_HIGHLIGHT_TYPE, Settings.HIGHLIGHT_TYPE_PREGNANCY);
        mIsFirstShowSplash = mSettings.getBoolean(Settings.KEY_FIRST_SHOW_SPALSH, true);
        syncDuedateFailed = mSettings.getBoolean(Settings.KEY_SYNC_DUEDATE_FAILED, false);
        syncGoalvalueFailed = mSettings.getBoolean(Settings.KEY_SYNC_GOALVALUE_FAILED, false);
        mDevicesAddress = mSettings.getString(Settings.KEY_DEVICES_ADDRESS, "");
        mLastGuidanceType = mSettings.getInt(Settings.KEY_LAST_GUIDANCE_TYPE, Constants.GUIDANCE_TYPE_PREGNANCY);
        mBindSn = mSettings.getString(Settings.KEY_BIND_SN, "");
        mLastToken = mSettings.getString(Settings.KEY_LAST_TOKEN, "");
    }

    public static boolean isFirstEntryApp() {
        return mIsFirstEntryApp;
    }

    /**
     * The cache changes at once, so getters see the new value immediately; the preference write
     * goes through Settings.putBoolean and reaches disk asynchronously.
     */
    public static void setFirstEntryApp(boolean isFirstEntry) {
        mIsFirstEntryApp = isFirstEntry;
        mSettings.putBoolean(Settings.KEY_FIST_ENTRY_APP, isFirstEntry);
    }

    public static boolean isFirstEntryTypeSelectActivity() {
        return mIsFirstEntryTypeSelectActivity;
    }

    public static void setFirstEntryTypeSelectActivity(boolean isFrist) {
        mIsFirstEntryTypeSelectActivity = isFrist;
        mSettings.putBoolean(Settings.KEY_FIST_ENTRY_TYPE_SELECT_ACTIVITY, isFrist);
    }

    public static long getLastCheckUpdateTime() {
        return mLastCheckUpdateTime;
    }

    public static void setLastCheckUpdateTime(long time) {
        mLastCheckUpdateTime = time;
        mSettings.putLong(Settings.KEY_LAST_CHECK_UPDATE_TIME, time);
    }

    public static long getLastAutoCloudSyncTime() {
        return mLastAutoCloudSyncTime;
    }

    public static void setLastAutoCloudSyncTime(long time) {
        mLastAutoCloudSyncTime = time;
        mSettings.putLong(Settings.KEY_LAST_AUTO_CLOUD_SYNC_TIME, time);
    }

    public static String getIgnoreUpdateVersion() {
        return mIgnoreUpdateVersion;
    }

    public static void setIgnoreUpdateVersion(String ignoreUpdateVersion) {
        mIgnoreUpdateVersion = ignoreUpdateVersion;
        mSettings.putString(Settings.KEY_IGNORE_UPDATE_VERSION, ignoreUpdateVersion);
    }

    public static long getLastBleSyncTime() {
        return mLastBleSyncTime;
    }

    public static void setLastBleSyncTime(long timeString) {
        mLastBleSyncTime = timeString;
        mSettings.putLong(Settings.KEY_LAST_BLE_SYNC_TIME, timeString);
    }

    public static int getLastSyncBattery() {
        return mLastSyncBattery;
    }

    public static void setLastSyncBattery(int batteryLevel) {
        mLastSyncBattery = batteryLevel;
        mSettings.putInt(Settings.KEY_LAST_SYNC_BATTERY, batteryLevel);

    }

    public static int getLoginUserId() {
        return mLoginUserId;
    }

    /**
     * Only the cached field changes; nothing is persisted, so a new process starts at 0 again.
     */
    public static void setLoginUserId(int userId) {
        mLoginUserId = userId;
    }

    public static boolean isFirstShapingGuidance() {
        return mIsFirstShapingGuidance;
    }

    public static void setFirstShapingGuidance(boolean isFirstGuidance) {
        mIsFirstShapingGuidance = isFirstGuidance;
        mSettings.putBoolean(Settings.KEY_FIRST_SHAPING_GUIDANCE, isFirstGuidance);
    }

    public static boolean isFirstPregnancyGuidance() {
        return mIsFirstPregnancyGuidance;
    }

    public static void setFirstPregnancyGuidance(boolean isFirstGuidance) {
        mIsFirstPregnancyGuidance = isFirstGuidance;
        mSettings.putBoolean(Settings.KEY_FIRST_PREGNANCY_GUIDANCE, isFirstGuidance);
    }

    public static boolean isFirstShowSplash() {
        return mIsFirstShowSplash;
    }

    public static void setFirstShowSplash(boolean isFirstShow) {
        mIsFirstShowSplash = isFirstShow;
        mSettings.putBoolean(Settings.KEY_FIRST_SHOW_SPALSH, isFirstShow);
    }

    public static int getHighLightType() {
        return mHighLightType;
    }

    /**
     * Any int is accepted and stored; nothing checks it against the HIGHLIGHT_TYPE constants.
     */
    public static void setHighLightType(int type) {
        mHighLightType = type;
        mSettings.putInt(Settings.KEY_HIGHLIGHT_TYPE, type);
    }

    public static boolean getSyncDuedateState() {
        return syncDuedateFailed;
    }

    public static void setSyncDuedateState(boolean isSyncFailed) {
        syncDuedateFailed = isSyncFailed;
        mSettings.putBoolean(Settings.KEY_SYNC_DUEDATE_FAILED, isSyncFailed);
    }

    public static boolean getSyncGoalvalueState() {
        return syncGoalvalueFailed;
    }

    public static void setSyncGoalvalueState(boolean isSyncFailed) {
        syncGoalvalueFailed = isSyncFailed;
        mSettings.putBoolean(Settings.KEY_SYNC_GOALVALUE_FAILED, isSyncFailed);
    }

    public static String getDevicesAddress() {
        return mDevicesAddress;
    }

    /**
     * Replaces the stored address outright, unlike setBindSn, which appends.
     */
    public static void setDevicesAddress(String address) {
        mDevicesAddress = address;
        mSettings.putString(Settings.KEY_DEVICES_ADDRESS, address);
    }

    public static int getLastGuidanceType() {
        return mLastGuidanceType;
    }

    public static void setLastGuidanceType(int lastGuidanceType) {
        UiConfig.mLastGuidanceType = lastGuidanceType;
        mSettings.putInt(Settings.KEY_LAST_GUIDANCE_TYPE, lastGuidanceType);
    }

    public static String getBindSn() {
        return mBindSn;
    }

    public static void setBindSn(String sn) {
        // The cached value accumulates serial numbers joined by "~", for example "A" then "B"
        // gives "A~B", and the whole value is stored, so the next init reads it back.
        if (!TextUtils.isEmpty(mBindSn)) {
            mBindSn = mBindSn + "~" + sn;
        } else {
            mBindSn = sn;
        }
        mSettings.putString(Settings.KEY_BIND_SN, mBindSn);
    }

    public static String getLastToken() {
        return mLastToken;
    }

    public static void setLastToken(String mLastToken) {
        // The parameter has the same name as the field, so the field is reached through the class
        // name; the put below stores the parameter value.
        UiConfig.mLastToken = mLastToken;
        mSettings.putString(Settings.KEY_LAST_TOKEN, mLastToken);
    }

}
