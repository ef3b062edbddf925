/*
 * Holds a click action: a type parsed from a short code, plus a string value. It is read either
 * from JSON or, through the Parcelable methods, from a Parcel.
 */
package app.tasks;

import android.os.Parcel;
import android.os.Parcelable;

import app.calls.log.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickAction implements Parcelable {
    public enum ActionType {
        OPEN_URL("url"), OPEN_APP("app"), SEND_MAIL("mail"), NONE("");

        private String code;

        ActionType(String code) {
            this.code = code;
        }

        /**
         * Matching ignores case. For example, "URL" gives OPEN_URL, while null or an unknown code
         * such as "ftp" gives NONE; because NONE's code is empty, an empty string also gives NONE.
         */
        static public ActionType fromCode(String code) {
            if (code != null) {
                for (ActionType t : ActionType.values()) {
                    if (code.equalsIgnoreCase(t.code)) {
                        return t;
                    }
                }
            }
            return NONE;
        }
    }

    /**
     * These defaults stay in place when the JSON is null or lacks a key, so type is never null
     * after JSON construction.
     */
    public ActionType type = ActionType.NONE;
    public String value = "";

    ClickAction(JSONObject obj) {
        try {
            if (obj != null) {
                // If getString throws, the exception is logged and any field not yet assigned
                // keeps its default.
                type = obj.has("type") ? ActionType.fromCode(obj.getString("type")) : ActionType.NONE;
                value = obj.has("action") ? obj.getString("action") : "";
            }
        } catch (JSONException e) {
            Monitor.logException(e);
        }
    }

    /***
     * Parcelable interface
     */

    ClickAction(Parcel src) {
        // Fields are read in the same order writeToParcel writes them: the type as a generic
        // value, then the string. Changing one side without the other breaks unparceling.
        type = (ActionType) src.readValue(ActionType.class.getClassLoader());
        value = src.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeString(value);
    }

    /**
     * The Parcelable contract requires this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ClickAction> CREATOR = new Parcelable.Creator<ClickAction>() {
        public ClickAction createFromParcel(Parcel in) {
            return new ClickAction(in);
        }

        public ClickAction[] newArray(int size) {
            return new ClickAction[size];
        }
    };

}
