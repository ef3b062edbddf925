/*
 * Declares an empty class with no fields or methods.
 */
package app.core.util;

public class ReflectionHelper {
}
