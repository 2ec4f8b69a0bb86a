/*
 * Holds an optional JSON object and returns it either as-is or as its serialized text.
 */
package com.mileren.newton;

import org.json.JSONObject;

public class MetaInfo {

    private JSONObject json = null;

    MetaInfo(){
    }

    public MetaInfo(JSONObject jsonObject) {
        json=jsonObject;
    }

    public String toString() {
        // A missing object prints as the literal text null. So toString never returns null, and
        // any two wrappers around null are equal.
        String ret="null";
        if(json != null){
            ret = json.toString();
        }
        return ret;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * Equality compares the serialized JSON strings, not the objects, and so does the hash code.
     */
    public boolean equals(Object obj) {
        boolean check = false;
        if (obj instanceof MetaInfo) {
            check = ((MetaInfo) obj).toString().equals(this.toString());
        }
        return check;
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
