/*
 * Static helpers that read and write values in org.json trees by dot-separated paths such as
 * "a.b.c", where every segment but the last picks a nested object and the last names the field.
 * Readers walk the path with optJSONObject and return the caller's default when a step is missing
 * or the value is JSON null. The default's runtime type also picks which typed opt call converts
 * the value. Writers walk the same way and write only when the parent exists, never creating
 * intermediate objects. Other helpers convert between ArrayList and JSONArray and hex-encode
 * SHA-256 digests.
 */
package com.fenvevo.base.common.util;

import com.fenvevo.android.logging.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonUtil {
    /**
     * split takes a regex, so the dot is escaped; an unescaped "." would match every character and
     * leave no keys.
     */
    private final static String PATH_DELIMITER = "\\.";

    public static JSONObject getObjectFrom(String data) {
        try {
            // Malformed input is logged and yields null instead of an exception.
            return new JSONObject(data);
        } catch (Exception e) {
            Log.e("getObjectFrom - failed", e);
            return null;
        }
    }

    public static String getString(JSONObject object, String tagName, String defaultValue) {
        Object value = getObject(object, tagName, defaultValue);
        // With a String default, optString turns a non-string such as 5 into "5". With a null
        // default, the raw value from opt is converted with toString.
        if (value == null || JSONObject.NULL == value) return defaultValue;
        return value.toString();
    }

    public static String getString(JSONObject object, String tagName) {
        return getString(object, tagName, null);
    }

    public static Integer getInt(JSONObject object, String tagName, Integer defaultData) {
        // With a non-null default, optInt converts the value, so "7" reads as 7 and a non-numeric
        // value as 0. With a null default, the raw value is cast, so it must already be an
        // Integer.
        return (Integer) getObject(object, tagName, defaultData);
    }

    public static Integer getInt(JSONObject object, String tagName) {
        // A missing path gives 0, not null.
        return getInt(object, tagName, 0);
    }

    public static Boolean getBool(JSONObject object, String tagName, Boolean defaultData) {
        return (Boolean) getObject(object, tagName, defaultData);
    }

    public static Boolean getBool(JSONObject object, String tagName) {
        return getBool(object, tagName, Boolean.FALSE);
    }

    public static Long getLong(JSONObject object, String tagName, Long defaultData) {
        return (Long) getObject(object, tagName, defaultData);
    }

    public static Long getLong(JSONObject object, String tagName) {
        return getLong(object, tagName, 0L);
    }

    public static Double getDouble(JSONObject object, String tagName, Double defaultData) {
        return (Double) getObject(object, tagName, defaultData);
    }

    public static JSONObject getJSONObject(JSONObject responseObject, String tagName) {
        return getJSONObject(responseObject, tagName, null);
    }

    public static JSONObject getJSONObject(JSONObject responseObject, String tagName, JSONObject defaultData) {
        if (responseObject != null) {
            // Every segment, including the last, must be an object. For {"a":{"b":5}}, the path
            // "a.b" ends on a number, optJSONObject returns null, and the default is returned.
            String[] keys = tagName.split(PATH_DELIMITER);
            for (int i = 0; i < keys.length; i++) {
                if (responseObject != null) {
                    responseObject = responseObject.optJSONObject(keys[i]);
                } else {
                    break;
                }
            }
        }
        return responseObject != null ? responseObject : defaultData;
    }

    public static Object getObject(JSONObject data, String tagName) {
        return getObject(data, tagName, null);
    }

    public static Object getRawObject(JSONObject data, String tagName) {
        // Same as getObject: the null default means the value comes from opt with no type
        // conversion.
        return getObject(data, tagName, null);
    }

    // tagName is a dot-separated path; the type of defaultData selects how the value is read
    private static Object getObject(JSONObject data, String tagName, Object defaultData) {
        Object value = null;
        if (data != null) {
            String[] keys = tagName.split(PATH_DELIMITER);
            // All segments but the last are entered as objects. For "user.name", the loop enters
            // "user", and "name" is then read from it.
            for (int i = 0; i < keys.length - 1; i++) {
                if (data != null) {
                    data = data.optJSONObject(keys[i]);
                } else {
                    break;
                }
            }
            // A tagName made only of dots splits into zero keys, so nothing is read and the
            // default is returned.
            if (keys.length > 0 && data != null) {
                String key = keys[keys.length - 1];
                // isNull is true both for an absent key and for JSON null, so either case falls
                // through to the default.
                if (!data.isNull(key)) {
                    if (defaultData instanceof String) {
                        value = data.optString(key);
                    } else if (defaultData instanceof Double) {
                        value = data.optDouble(key);
                    } else if (defaultData instanceof Long) {
                        value = data.optLong(key);
                    } else if (defaultData instanceof Integer) {
                        value = data.optInt(key);
                    } else if (defaultData instanceof Boolean) {
                        value = data.optBoolean(key);
                    } else {
                        value = data.opt(key);
                    }
                }
            }
        }
        return (value != null ? value : defaultData);
    }

    public static JSONArray getArrayObject(JSONObject responseObject, String tagName) {
        JSONArray ret = getArrayObjectOrNull(responseObject, tagName);
        // A missing or non-array value gives a new empty array that is not attached to
        // responseObject, so adding to it leaves the object unchanged.
        return ret != null ? ret : new JSONArray();
    }

    public static JSONArray getArrayObjectOrNull(JSONObject responseObject, String tagName) {
        JSONArray ret = null;
        if (responseObject != null) {
            String[] keys = tagName.split(PATH_DELIMITER);
            for (int i = 0; i < keys.length - 1; i++) {
                if (responseObject != null) {
                    responseObject = responseObject.optJSONObject(keys[i]);
                } else {
                    break;
                }
            }
            if (keys.length > 0 && responseObject != null) {
                // optJSONArray yields null when the value exists but is not an array.
                ret = responseObject.optJSONArray(keys[keys.length - 1]);
            }
        }
        return ret;
    }

    public static void setString(JSONObject data, String tagName, String obj) {
        setValue(data, tagName, obj);
    }

    public static void setInt(JSONObject data, String tagName, Integer obj) {
        setValue(data, tagName, obj);
    }

    public static void setBool(JSONObject data, String tagName, Boolean obj) {
        setValue(data, tagName, obj);
    }

    public static void setLong(JSONObject data, String tagName, Long obj) {
        setValue(data, tagName, obj);
    }

    public static void setDouble(JSONObject data, String tagName, Double obj) {
        setValue(data, tagName, obj);
    }

    public static void setObject(JSONObject data, String tagName, JSONObject obj) {
        setValue(data, tagName, obj);
    }

    public static void setObject(JSONObject data, String tagName, Object obj) {
        setValue(data, tagName, obj);
    }

    public static void setObject(JSONObject data, String tagName, JSONArray obj) {
        setValue(data, tagName, obj);
    }

    public static void setArrayObject(JSONObject data, String tagName, JSONArray obj) {
        setValue(data, tagName, obj);
    }

    private static void setValue(JSONObject data, String tagName, Object obj) {
        try {
            String[] keys = tagName.split(PATH_DELIMITER);
            // Paths made only of dots split into zero keys, and nothing is written.
            if (keys.length <= 0) return;
            for (int i = 0; i < keys.length - 1; i++) {
                if (data != null) {
                    // A missing intermediate object ends the walk without writing. For example,
                    // setString on {} with "a.b" leaves {} as it was.
                    data = data.optJSONObject(keys[i]);
                } else {
                    break;
                }
            }
            if (data != null) {
                String key = keys[keys.length - 1];
                // Passing null for obj deletes the field, because remove runs first and org.json's
                // put stores nothing for a null value.
                data.remove(key);
                data.put(key, obj);
            }
        } catch (JSONException e) {
            // Errors are logged and swallowed. Since remove has already run, a rejected put, such
            // as a NaN double, leaves the key removed.
            Log.e("setValue failed, due to: " + e.getMessage(), e);
        }
    }

    public static <T> JSONArray arrayList2jsonArray(ArrayList<T> params) {
        JSONArray jsonArray = new JSONArray();
        for (T element : params) {
            // Each element is appended as it is; nested lists and maps are not converted.
            jsonArray.put(element);
        }
        return jsonArray;
    }

    public static Object getObjectFrom(JSONArray array, int i) {
        // An index out of range returns null instead of throwing.
        return (i >= 0 && array.length() > i) ? array.opt(i) : null;
    }


    public static <T extends ArrayList> T jsonArray2arrayList(JSONArray array, T list) {
        for (int i = 0; i < array.length(); i++) {
            // Elements are added as raw JSON values, so nested JSONObject and JSONArray items stay
            // as they are, and JSON null comes through as JSONObject.NULL.
            list.add(getObjectFrom(array, i));
        }
        return list;
    }

    public static <T extends ArrayList> T jsonAnyArray2arrayList(JSONArray array, T list) {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    public static String sha256(String base) {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes("UTF-8"));
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a
                // 64-character string. If hashing throws, for example on a null base, the error is
                // logged and the initial empty result is returned.
                ret += String.format("%02x", aHash);
            }
        } catch (Exception e) {
            Log.e("sha256 - failed", e);
        }
        return ret;
    }
}
