/*
 * Holds a flat map of named values limited to strings, ints, floats, doubles, booleans and nulls,
 * filled by typed setters or by parsing a JSON object, and turned back into JSON text. The generic
 * set routes each value by its runtime type to a typed setter and rejects anything else, so
 * parsing fails on JSON holding nested objects or arrays. String values are cropped to 2048
 * characters on entry, and their combined byte size can be measured.
 */
package com.mileren.newton;

import com.mileren.newton.logger.Log;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allaw us to pass complex object to Newton.
 */
public class SimpleObject implements Serializable{
    public void SimpleObject() {

    }

    /**
     * The TAG used to print log
     */
    private static final String TAG = SimpleObject.class.getName();

    /**
     * Backing store shared by all setters; a key may map to null, which get cannot tell apart from
     * an absent key.
     */
    private Map<String, Object> data = new HashMap<String, Object>();

    /**
     * Null is refused up front; otherwise the object is serialised and reparsed, so the same type
     * rules as fromJSONString apply.
     */
    public static SimpleObject fromJSONObject(JSONObject obj) throws Exception {
        if (obj == null)
            throw new Exception("JsonObject cannot be n null");
        return fromJSONString(obj.toString());
    }

    public static SimpleObject fromJSONString(String jsonString) throws Exception {

        SimpleObject so = new SimpleObject();
        JSONObject jObj;

        try {
            jObj = new JSONObject(jsonString);
            Iterator<?> keys = jObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // JSON null is stored as a null entry; other values go through set, whose
                // Exception for an unsupported type, such as a nested object, is not caught here
                // and reaches the caller.
                if (jObj.isNull(key)) {
                    so.setNull(key);
                } else {
                    Object value = jObj.opt(key);
                    so.set(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // Parse errors and NullPointerException both surface as a plain Exception carrying the
            // original message.
            throw new Exception(e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
            throw new Exception(e.getMessage());
        }
        return so;
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof SimpleObject)) return false;
        SimpleObject other = (SimpleObject) o;
        // Only keys of this object whose value in other is non-null are compared, so {a:1,b:2} and
        // {a:1} are equal either way round.
        for (String key : data.keySet()) {
            if (other.get(key) != null) {
                if (!other.get(key).equals(data.get(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    public Map<String, Object> toMap() {
        // Returns the live map, so edits made through it skip set's type checks and string
        // cropping.
        return data;
    }

    public String toString() {
        String output = "";
        try {
            JSONObject json = new JSONObject(data);
            output = json.toString();
        } catch (Exception e) {
            String message = e.getMessage();
            // Serialisation failure is rethrown unchecked, unlike toJSONString, which returns an
            // empty string instead.
            throw new RuntimeException(message);
        }
        return output;
    }

    /**
     * Like `toString` but do not throw any exception.
     *
     * @return the object in therms of JSONObject
     */
    public String toJSONString() {
        String output = "";
        try {
            JSONObject json = new JSONObject(data);
            output = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public Object get(String key) {
        return data.get(key);
    }

    /**
     * Store the value for the key checking the type of the value
     *
     * @param key the key to store
     * @param value the value to store
     *
     * @throws Exception if type of the value is not valid
     */
    @SuppressWarnings("WeakerAccess")
    public void set(String key, Object value) throws Exception{
        // Checks run in order on the runtime type, so set("n", 5L) falls through to the error:
        // Long is not accepted, nor is a nested JSONObject.
        if (value instanceof String)
            setString(key, (String) value);
        else if (value instanceof Integer)
            setInt(key, (Integer) value);
        else if (value instanceof Float)
            setFloat(key, (Float) value);
        else if (value instanceof Double)
            setDouble(key, (Double) value);
        else if (value instanceof Boolean)
            setBool(key, (Boolean) value);
        else if (value == null)
            setNull(key);
        else {
            // A null key with a supported value is simply stored, since HashMap accepts a null
            // key; only rejected values reach this check.
            if (key == null)
                throw new Exception("SimpleObject cannot embed param name null");
            throw new Exception("SimpleObject cannot embed param "+ key + " of type " +
                    value.getClass().getName());
        }
    }

    /**
     * Retrieve the number of the bytes stored in the custom data
     *
     * @return the size of the custom data
     */
    @SuppressWarnings("WeakerAccess")
    public int getBytesOfStringProperties() {
        // Only String values are joined and measured, in bytes of the default charset; with UTF-8,
        // the values "ab" and "é" give 2 + 2 = 4.
        StringBuilder auxString = new StringBuilder();
        for (String e: data.keySet()) {
            if (data.get(e) instanceof String) {
                auxString.append((String) data.get(e));
            }
        }
        int sumStringLenght = auxString.toString().getBytes(Charset.defaultCharset()).length;
        Log.d(TAG, String.format(Locale.UK, "Custom data size: %s", sumStringLenght));
        return sumStringLenght;
    }

    public void setString(String key, String value) {
        // If the string length exceeded 2048 chars I write the message in the log logcat and I crop
        if (value != null && value.length() > 2048) {
            Log.w(TAG, "Exceeded string length for property "+key+" reducing to 512 chars");
            // A 3000-char value keeps its first 2048 chars; a value of exactly 2048 chars, or
            // null, is stored untouched.
            value = value.substring(0, 2048);
        }
        data.put(key, value);
    }

    public void setFloat(String key, float value) {
        data.put(key, value);
    }

    public void setDouble(String key, double value) {
        data.put(key, value);
    }

    public void setInt(String key, int value) {
        data.put(key, value);
    }

    public void setBool(String key, boolean value) {
        data.put(key, value);
    }

    public void setNull(String key) {
        // Keeps the key present, so toMap().containsKey(key) is true while get(key) returns null.
        data.put(key, null);
    }

}
