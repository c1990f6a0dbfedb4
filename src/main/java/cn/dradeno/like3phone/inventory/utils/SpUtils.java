/*
 * Caches one wrapper for each SharedPreferences file name and gives typed get and put calls on it.
 * Creating a wrapper calls AppUtils.getContext, so AppUtils.init must have run. Writes use apply,
 * which updates the in-memory values at once and saves to disk in the background.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SpUtils {
    private static java.util.HashMap<String, SpUtils> instanceCache = new java.util.HashMap<>();
    private SharedPreferences sharedPreferences;

    public static SpUtils getInstance(String name) {
        // Null, empty and whitespace-only names all share the file spUtils.
        if(isBlank(name)) {
            name = "spUtils";
        }
        // Repeated calls with the same name return the same instance, so each file is opened once.
        SpUtils instance = instanceCache.get(name);
        if(instance == null) {
            instance = new SpUtils(name);
            instanceCache.put(name,instance);
        }
        return instance;
    }

    private SpUtils(String name) {
        sharedPreferences = AppUtils.getContext().getSharedPreferences(name,Context.MODE_PRIVATE);
    }

    public void putString(String key,String value){
        sharedPreferences.edit().putString(key,value).apply();
    }

    public String getString(String key,String defaultValue){
        return sharedPreferences.getString(key,defaultValue);
    }

    public void putInt(String key,int value){
       sharedPreferences.edit().putInt(key,value).apply();
    }

    public int getInt(String key){
        // Returns -1 when the key is absent.
        return getInt(key,-1);
    }

    public int getInt(String key,int defaultValue){
        return sharedPreferences.getInt(key,defaultValue);
    }

    public void putBoolean(String key,boolean value){
        sharedPreferences.edit().putBoolean(key,value).apply();
    }

    public boolean getBoolean(String key,boolean defaultValue){

        return sharedPreferences.getBoolean(key,defaultValue);
    }

    private static boolean isBlank(String string) {
        if (string == null) {
            return true;
        } else {
            int i = 0;

            for(int l = string.length(); i < l; ++i) {
                if(!Character.isWhitespace(string.charAt(i))) {
                    return false;
                }
            }

            return true;
        }
    }

}
