/*
 * Declares an empty class with no fields or methods.
 */
package app.core.apps;

public class UsageEventRecord {
}
