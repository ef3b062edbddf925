/*
 * Mutable transmission counters that AppPrefs loads and saves.
 */
package app.prefs;

public class TransmissionStats {

	public int txNumber = 0;
	public int txFailed = 0;
	public int txSuccess = 0;
	public int txDropped = 0;

	TransmissionStats() {
	}
}
