// Stand-in for the MoEngage SDK's PayloadBuilder (not the real SDK): collects event attributes
// into a JSONObject (dates as epoch milliseconds); a value JSON cannot hold is left out.
package com.moe.pushlibrary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PayloadBuilder {

    private final JSONObject attributes = new JSONObject();

    public PayloadBuilder putAttrString(String name, String value) {
        return put(name, value);
    }

    public PayloadBuilder putAttrInt(String name, int value) {
        return put(name, value);
    }

    public PayloadBuilder putAttrDouble(String name, double value) {
        return put(name, value);
    }

    public PayloadBuilder putAttrBoolean(String name, boolean value) {
        return put(name, value);
    }

    public PayloadBuilder putAttrDate(String name, Date value) {
        return put(name, value == null ? null : value.getTime());
    }

    public JSONObject build() {
        return attributes;
    }

    private PayloadBuilder put(String name, Object value) {
        try {
            attributes.put(name, value);
        } catch (JSONException e) {
            // Not a valid JSON name or value (e.g. a null name, NaN): the attribute is skipped.
        }
        return this;
    }
}
