// Stand-in for com.tencent.mmkv.MMKV (not the real library: that one needs a native library that
// can't load on the JVM). Same key-value semantics: one store per id, every write persisted at once
// to a file under <files dir>/mmkv/ set by MMKV.initialize(context).
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    /** Sets the root to <files dir>/mmkv and returns its path; a new root forgets the open stores. */
    public static synchronized String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        if (!root.equals(rootDir)) instances.clear();
        rootDir = root;
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    /**
     * The mode argument is ignored in this stub, so MULTI_PROCESS_MODE gives the same store as
     * mmkvWithID(mmapID); the real MMKV uses the mode to share a store between processes.
     */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID);
    }

    public static synchronized MMKV mmkvWithID(String mmapID) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    // Values keep their type: each is stored as "<type letter>:<text>" (s, i, l, b, f, d).
    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    private MMKV(File file) {
        this.file = file;
        if (!file.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key), text = v.substring(2);
            switch (v.charAt(0)) {
                case 'i': values.put(key, Integer.valueOf(text)); break;
                case 'l': values.put(key, Long.valueOf(text)); break;
                case 'b': values.put(key, Boolean.valueOf(text)); break;
                case 'f': values.put(key, Float.valueOf(text)); break;
                default: values.put(key, text);
            }
        }
    }

    /**
     * Each write here rewrites the whole file as java.util.Properties text, whereas the real MMKV
     * writes to a memory-mapped file in its own binary format, so neither can read the other's
     * files.
     */
    private synchronized boolean put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            char type = v instanceof Integer ? 'i' : v instanceof Long ? 'l' : v instanceof Boolean ? 'b'
                    : v instanceof Float ? 'f' : 's';
            p.setProperty(e.getKey(), type + ":" + v);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    private synchronized Object get(String key) {
        return values.get(key);
    }

    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, String value) { return put(key, value); }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public long decodeLong(String key, long defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String defaultValue) {
        Object v = get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    // The SharedPreferences-style names of the real class.
    public MMKV putString(String key, String value) { put(key, value); return this; }
    public String getString(String key, String defaultValue) { return decodeString(key, defaultValue); }
    public int getInt(String key, int defaultValue) { return decodeInt(key, defaultValue); }

    public void removeValueForKey(String key) { put(key, null); }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }

    public synchronized void clearAll() {
        values.clear();
        file.delete();
    }
}
