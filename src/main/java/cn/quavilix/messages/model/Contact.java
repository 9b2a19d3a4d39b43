/*
 * Holds one contact's values in public mutable fields and writes them by hand as a flat JSON
 * object with short keys. Implementing JSONAware lets json-simple embed this text as-is when it
 * serializes a list or map holding the contact.
 */
package cn.quavilix.messages.model;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class Contact implements JSONAware {

    /**
     * Every field has a default, "-1" for most text and empty for phone, so unset fields still
     * appear in the output with these values.
     */
    public String title = "-1";
    public int count = 0;
    public String url = "-1";
    public String id = "-1";
    public String phone = "";

    @Override
    public final String toJSONString() {
        StringBuffer b = new StringBuffer("");
        b.append("{");
        b.append("\"id\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(id)).append("\"");
        b.append(",");
        b.append("\"tt\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(title)).append("\"");
        b.append(",");
        b.append("\"ph\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(phone)).append("\"");
        b.append(",");
        b.append("\"num\"");
        b.append(":");
        // The count is written as a quoted string rather than a JSON number, so a count of 3
        // becomes "num":"3".
        b.append("\"").append(JSONObject.escape(String.valueOf(count))).append("\"");
        b.append(",");
        b.append("\"url\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(url)).append("\"");
        b.append("}");
        return b.toString().trim();
    }

    @Override
    public final String toString() {
        return toJSONString();
    }
}
