/*
 * Carries one list entry as nine public string fields, each defaulting to "-1", and writes them as
 * a flat JSON object keyed by short codes. As a JSONAware it is embedded as-is when json-simple
 * serializes a collection holding it, and toString returns the same text.
 */
package cn.quavilix.messages.model;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class ListItem implements JSONAware {

    public String id = "-1";
    public String address = "-1";
    public String name = "-1";
    public String icon = "-1";
    public String place = "-1";
    public String body = "-1";
    public String type = "-1";
    public String read = "-1";
    public String date = "-1";

    @Override
    public final String toJSONString() {
        StringBuffer b = new StringBuffer("");
        // Keys are written in a fixed order (id, nm, ic, ads, ps, bd, tp, rd, dt), which is not
        // the order the fields are declared in. Every value is quoted, so read and date stay JSON
        // strings.
        b.append("{");
        b.append("\"id\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(id)).append("\"");
        b.append(",");
        b.append("\"nm\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(name)).append("\"");        
        b.append(",");
        b.append("\"ic\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(icon)).append("\"");
        b.append(",");
        b.append("\"ads\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(address)).append("\"");
        b.append(",");
        b.append("\"ps\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(place)).append("\"");
        b.append(",");
        b.append("\"bd\"");
        b.append(":");
        // Escaping matters most for free text such as the body: a quote or newline inside it
        // becomes \" or \n, so it cannot close the string early or break the object.
        b.append("\"").append(JSONObject.escape(body)).append("\"");
        b.append(",");
        b.append("\"tp\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(type)).append("\"");
        b.append(",");
        b.append("\"rd\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(read)).append("\"");
        b.append(",");
        b.append("\"dt\"");
        b.append(":");
        b.append("\"").append(JSONObject.escape(date)).append("\"");
        b.append("}");
        return b.toString().trim();
    }

    @Override
    public final String toString() {
        return toJSONString();
    }
}
