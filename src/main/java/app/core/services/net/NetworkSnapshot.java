/*
 * Declares an empty class with no fields or methods.
 */
package app.core.services.net;

public class NetworkSnapshot {
}
