/*
 * Declares an empty class with no fields or methods.
 */
package app.core.sim;

public class SubscriptionRecord {
}
