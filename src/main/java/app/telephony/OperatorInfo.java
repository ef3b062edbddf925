package app.telephony;

import org.json.JSONObject;

/**
 * A network operator: its MCC+MNC and its name.
 */
public class OperatorInfo {
    private final String operator;
    private final String name;

    public OperatorInfo(String operator, String name) {
        this.operator = operator != null ? operator : "";
        this.name = name != null ? name : "";
    }

    /**
     * The mobile country code, 0 when unknown.
     */
    public int getCode() {
        try {
            return operator.length() >= 3 ? Integer.parseInt(operator.substring(0, 3)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("operator", operator);
            json.put("name", name);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Reads what toJsonObject wrote; "" or other text gives an unknown operator.
     */
    public static OperatorInfo fromString(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return new OperatorInfo(json.optString("operator"), json.optString("name"));
        } catch (Exception e) {
            return new OperatorInfo("", "");
        }
    }
}
