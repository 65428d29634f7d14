/*
 * Stores typed values in the private "measure" preferences file and reads them back. The runtime
 * class of the value, or of the default, picks the typed accessor. saveUnit and getUnit keep the
 * "isC" flag both on disk and in a static cache, so after the first read getUnit answers from
 * memory.
 */
package com.vellenia.dgkwl.uitl;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String FILE_NAME = "measure";

    /**
     * data must be non-null. Classes other than Integer, Boolean, String, Float and Long write
     * nothing, yet the empty edit is still committed synchronously.
     */
    public static final void saveData(Context context, String key, Object data) {
        String type = data.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if ("Integer".equals(type)) {
            edit.putInt(key, (Integer) data);
        } else if ("Boolean".equals(type)) {
            edit.putBoolean(key, (Boolean) data);
        } else if ("String".equals(type)) {
            edit.putString(key, (String) data);
        } else if ("Float".equals(type)) {
            edit.putFloat(key, (Float) data);
        } else if ("Long".equals(type)) {
            edit.putLong(key, (Long) data);
        }
        edit.commit();
    }

    /**
     * defaultObject must be non-null since its class picks the getter; any other class returns
     * null without reading.
     */
    public static Object getData(Context context, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    /**
     * Null until saveUnit or the first getUnit runs; after that, changes to "isC" made outside
     * saveUnit are not seen.
     */
    private static Boolean IS_C;
    public static void saveUnit(Context context,boolean isC){
        IS_C = isC;
        SharedPreferencesUtil.saveData(context,"isC",isC);
    }

    public static boolean getUnit(Context context){
        if (IS_C != null){
            return IS_C;
        }else {
            // Falls back to true when nothing is stored.
            IS_C = (Boolean) SharedPreferencesUtil.getData(context,"isC",true);
            return IS_C;
        }
    }
}
