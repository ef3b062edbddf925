/*
 * Declares five enum constants with no fields or methods.
 */
package app.report.filter;

public enum CounterType {
    TOTAL, ROAMING, NON_ROAMING, HOME, WORK
}
