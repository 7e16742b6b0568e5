/*
 * Wraps a single MMKV store named app_common behind static typed getters and setters. init saves
 * the context and initializes MMKV once. getMV opens the store on first use and first retries init
 * if it has not yet succeeded. Most accessors return the default or false for an empty key without
 * touching the store, and catch any Throwable, so callers get default values instead of
 * exceptions.
 */
package com.syvitia.sdk.unity;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基于MMKV的SharedPreferences封装
 */
public class SdkPref {
    /**
     * Set before MMKV.initialize runs, so concurrent init calls make only one attempt. Reset on
     * failure so that a later tryInit can try again.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Kept so that tryInit can retry without a context argument. It is null until init has been
     * called.
     */
    private static Context appContext;
    private static volatile MMKV mmkv;

    public static void init(Context context) {
        if (inited.compareAndSet(false, true)) {
            appContext = context;
            try {
                MMKV.initialize(context);
            } catch (Throwable e) {
                // Clears the flag so the next tryInit, or the next getMV while the store is still
                // unopened, tries again. appContext stays set for that retry.
                inited.set(false);
            }
        }
    }

    /**
     * If init was never called, appContext is null and is passed to init as is.
     */
    public static void tryInit() {
        if (!inited.get()) {
            init(appContext);
        }
    }

    /**
     * Double-checked locking. Because mmkv is volatile, a thread outside the lock never sees a
     * partly published instance. mmkvWithID runs even when initialization failed, and the public
     * accessors catch what it throws, except getAllKeys and removeValuesForKeys.
     */
    static MMKV getMV() {
        if (mmkv == null) {
            synchronized (SdkPref.class) {
                if (mmkv == null) {
                    tryInit();
                    // The fixed id means every accessor reads and writes the same store.
                    mmkv = MMKV.mmkvWithID("app_common");
                }
            }
        }
        return mmkv;
    }

    // Public API:

    public static boolean contains(String key) {
        // An empty or null key and any failure both give false, so false does not tell a missing
        // key apart from an error.
        if (!TextUtils.isEmpty(key)) {
            try {
                return getMV().contains(key);
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取long值
     */
    public static long getLong(String key, long defVal) {
        // The same guard-then-catch pattern is used by every typed getter below: an empty key, or
        // any failure, gives defVal.
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeLong(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    /**
     * 保存long值
     */
    public static boolean putLong(String key, long value) {
        // Gives false for an empty key or on any failure, and otherwise the result of encode. The
        // other put methods behave the same way.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取String值
     */
    public static String getString(String key, String defVal) {
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeString(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    public static String getString(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            return getMV().decodeString(key, "");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 保存String值
     */
    public static boolean putString(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取boolean值
     */
    public static boolean getBoolean(String key, boolean defVal) {
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeBool(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    /**
     * 保存boolean值
     */
    public static boolean putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取int值
     */
    public static int getInt(String key, int defVal) {
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeInt(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    /**
     * 保存int值
     */
    public static boolean putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取float值
     */
    public static float getFloat(String key, float defVal) {
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeFloat(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    /**
     * 保存float值
     */
    public static boolean putFloat(String key, float value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取字符串类型集合
     */
    public static Set<String> getStringSet(String key, Set<String> defVal) {
        if (TextUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            return getMV().decodeStringSet(key, defVal);
        } catch (Throwable e) {
            return defVal;
        }
    }

    /**
     * 保存字符串类型集合
     */
    public static boolean putStringSet(String key, Set<String> set) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            return getMV().encode(key, set);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 删除字段
     */
    public static void removeKey(String key) {
        // Failures are ignored, so a caller cannot tell whether the key was removed.
        if (!TextUtils.isEmpty(key)) {
            try {
                getMV().removeValueForKey(key);
            } catch (Throwable ignore) {
            }
        }
    }

    public static String[] getAllKeys() {
        return getMV().allKeys();
    }

    public static void removeValuesForKeys(String[] key) {
        getMV().removeValuesForKeys(key);
    }

    public static void removeKeysWithPrefix(String prefix) {
        // This guard matters because every key starts with the empty string, so an empty prefix
        // would otherwise remove all keys.
        if (!TextUtils.isEmpty(prefix)) {
            try {
                // Matching keys are collected first and then removed in one batch. Example: prefix
                // "110_" matches "110_OpenBook" and "110_OpenBookId" but not "gdpr_push".
                String[] keys = getMV().allKeys();
                if (keys != null && keys.length > 0) {
                    ArrayList<String> toRemove = new ArrayList<>();
                    for (String k : keys) {
                        if (!TextUtils.isEmpty(k) && k.startsWith(prefix)) {
                            toRemove.add(k);
                        }
                    }
                    if (!toRemove.isEmpty()) {
                        getMV().removeValuesForKeys(toRemove.toArray(new String[0]));
                    }
                }
            } catch (Throwable ignore) {
            }
        }
    }
}
