/*
 * Static accessors for push-service ids, stored through the BasePrefs string-value helpers with an
 * empty string as every getter's default.
 */
package app.prefs;

public class PushPrefs extends BasePrefs {

	public static void setUaChannelId(String channelId) {
		writeStringValue("KEY_UA_CHANNEL_ID", channelId);
	}

	public static void setUaNamedUser(String namedUser) {
		writeStringValue("KEY_UA_NAMED_USER", namedUser);
	}

	public static String getUaChannelId() {
		return readStringValue("KEY_UA_CHANNEL_ID", "");
	}

	public static String getUaNamedUser() {
		return readStringValue("KEY_UA_NAMED_USER", "");
	}

	public static String getFcmInstanceId() {
		return readStringValue("KEY_FCM_INSTANCE_ID", "");
	}

	/**
	 * Blanking both ids makes them match the getters' empty default.
	 */
	public static void clearUaIds() {
		setUaChannelId("");
		setUaNamedUser("");
	}
}
