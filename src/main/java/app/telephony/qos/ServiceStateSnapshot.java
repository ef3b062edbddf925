/*
 * An empty class that holds no state and defines no behaviour.
 */
package app.telephony.qos;

public class ServiceStateSnapshot {
}
