/*
 * Turns JSON into an object of a given class with Gson, returning null instead of throwing when
 * the input is blank or parsing fails. The fromJson overloads pass false for serializeNulls and a
 * null date format.
 */
package cn.dradeno.like3phone.inventory.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {
    public static <T> T parseJson(
            String src, Class<T> t, String dataFormat, boolean serializeNulls) {
        T result = null;
        if (!isBlank(src)) {
            GsonBuilder builder = new GsonBuilder();
            if (serializeNulls) {
                builder = builder.serializeNulls();
            }
            // A blank date format falls back to yyyy-MM-dd HH:mm:ss SSS, which Gson applies to
            // Date fields.
            if (isBlank(dataFormat)) {
                dataFormat = "yyyy-MM-dd HH:mm:ss SSS";
            }
            builder = builder.setDateFormat(dataFormat);
            Gson gson = builder.create();
            try {
                result = gson.fromJson(src, t);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static <T> T fromJson(String json, Class<T> tClass, String dateFormat) {
        return parseJson(json, tClass, dateFormat, false);
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        return fromJson(json, tClass, null);
    }

    private static boolean isBlank(String src) {
        return src == null || "".equals(src.trim());
    }
}
