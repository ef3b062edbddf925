/*
 * Declares a single query that reports a count as an int.
 */
package app.services.api;

public interface CountApi {
    int getCount();
}
