/*
 * Wraps one private SharedPreferences file behind static typed getters and setters, keyed by the
 * string constants declared here. Each put opens a fresh editor, writes one key and hands it to
 * the private apply helper, so a batch of puts is saved as separate writes. Getters without a
 * default fall back to -1, false or the empty string; a few helpers apply their own defaults
 * instead (48 cache hours, cache expiry on, transfer 0). Every call goes through
 * AppContext.getInstance(), so it can only be used once that application instance exists.
 */
package com.mivovik.handmachine.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivovik.handmachine.app.AppContext;

public class Settings {
    /**
     * Name of the preferences file that every typed getter and setter in this class reads and
     * writes; getPreferences can still open other files by name.
     */
    public static final String FILE_CONFIG                  = "file_config";
    public static final String EKEY                         = "ekey";
    public static final String EKEY_LONG_TIME               = "ekey_long_time";
    public static final String HOTEL_EKEY_LONG_TIME         = "hotel_ekey_long_time";
    public static final String CACHE_OVERTIME               = "cache_overtime";
    public static final String CACHE_OVERTIME_TIMESTAMP     = "cache_overtime_timestamp";

    public static final String MIVOVIK_SKEY = "cache_skey_s";


    public static final String MIVOVIK_MC = "cache_mc";
    public static final String MIVOVIK_SC = "cache_sc";
    public static final String MIVOVIK_ROOMNAME = "cache_roomname";
    public static final String MIVOVIK_EKEY_MATCH = "cache_ekey_match";
    public static final String MIVOVIK_EKEYV18 = "cache_ekeyv18";
    public static final String MIVOVIK_EKEYV10 = "cache_ekeyv10";

    public static final String CACHE_OVERTIME_HOURS         = "cache_overtime_hours";
    public static final String CARD_ENCRYPT_SECTION         = "card_encrypt_section";



    /**
     * Key names only; the stored value type is whichever put method a caller uses, and reading a
     * key with a different typed getter than it was written with makes SharedPreferences throw
     * ClassCastException.
     */
    public static final String LOCKMODE_LOCK = "lockmode_lock";
    public static final String LOCKMODE_DURATION = "lockmode_duration";
    public static final String LOCKMODE_SOUND = "lockmode_sound";

    public static final String ACCESS_PASSWORD = "access_password";

    public static final String ACTION_TIME = "action_sec";

    public static final String WIFI_DOMAIN = "wifi_domain";
    public static final String WIFI_PORT = "wifi_port";
    public static final String WIFI_SSID = "wifi_ssid";
    public static final String WIFI_PASSWORD = "wifi_password";
    public static final String WIFI_WORKMODE = "wifi_workmode";

    public static final String SHOW_MCSC = "show_mcsc";
    public static final String SHOW_CACHE = "show_cache";
    public static final String SHOW_MCSC_TIME = "show_mcsc_time";
    public static final String SHOW_GEN_QR = "show_gen_qr";


    public static final String FIRE_ALARM = "fire_alarm";

    public static final String DEV_TEST_SPEED = "dev_test_speed";
    public static final String DEV_TEST_PS_TIME = "dev_test_ps_time";
    public static final String DEV_TEST_NS_TIME = "dev_test_ns_time";
    public static final String DEV_TEST_PE_TIME = "dev_test_pe_time";
    public static final String DEV_TEST_NE_TIME = "dev_test_ne_time";
    public static final String DEV_TEST_ENABLE = "dev_test_enable";
    public static final String DEV_TEST_COUNTER = "dev_test_counter";
    /**
     * 获取SharedPreferences
     */
    public static SharedPreferences getPreferences(String file) {
        // MODE_PRIVATE limits the file to this app; Android caches SharedPreferences per file
        // name, so calling this on every access does not reload the file each time.
        return AppContext.getInstance().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * apply() queues the disk write in the background and returns at once, while commit() writes
     * synchronously; commit is used when AppContext.isAtLeastGB is false.
     */
    private static void apply(SharedPreferences.Editor editor) {
        if (AppContext.isAtLeastGB) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * 保存int
     * @param key
     * @param value
     */
    public static void putInt(String key, int value) {
        // Writing a key that already exists replaces its value.
        SharedPreferences.Editor editor = getPreferences(FILE_CONFIG).edit();
        editor.putInt(key, value);
        apply(editor);
    }

    /**
     * 读取int
     * @param key
     * @return
     */
    public static int getInt(String key) {
        // A missing key returns -1, so callers cannot tell an unset key from a stored -1; use the
        // overload with a default when -1 is a valid value.
        return getPreferences(FILE_CONFIG).getInt(key, -1);
    }

    public static int getInt(String key, int def) {
        return getPreferences(FILE_CONFIG).getInt(key, def);
    }

    /**
     * 保存boolean
     * @param key
     * @param value
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(FILE_CONFIG).edit();
        editor.putBoolean(key, value);
        apply(editor);
    }

    /**
     * 读取boolean
     * @param key
     */
    public static Boolean getBoolean(String key) {
        // A missing key reads as false, which keeps flags such as SHOW_MCSC or SHOW_GEN_QR off
        // until something stores true.
        return getPreferences(FILE_CONFIG).getBoolean(key, false);
    }

    public static Boolean getBoolean(String key,boolean def) {
        return getPreferences(FILE_CONFIG).getBoolean(key, def);
    }

    /**
     * 保存String
     * @param key
     * @param value
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences(FILE_CONFIG).edit();
        editor.putString(key, value);
        apply(editor);
    }

    /**
     * 读取String
     * @param key
     * @return
     */
    public static String getString(String key) {
        // Missing keys read as the empty string, never null, so callers can call isEmpty() on the
        // result directly.
        return getPreferences(FILE_CONFIG).getString(key, "");
    }

    public static String getString(String key,String def) {
        return getPreferences(FILE_CONFIG).getString(key, def);
    }

    /**
     * Falls back to 48 when CACHE_OVERTIME_HOURS has never been stored.
     */
    public static int getCacheHours() {
        return getInt(CACHE_OVERTIME_HOURS,48);
    }

    /**
     * Cache expiry counts as enabled unless false has been stored under CACHE_OVERTIME.
     */
    public static Boolean isCacheOverEnable() {
        return getBoolean(CACHE_OVERTIME,true);
    }

    public static final String SETTING_TRANSFER = "setting_transfer";
    public static void setTransfer(int tranfer){
        putInt(SETTING_TRANSFER,tranfer);
    }
    /**
     * Reads 0 until setTransfer has stored a value.
     */
    public static int getTransfer(){
        return getInt(SETTING_TRANSFER,0);
    }

}
