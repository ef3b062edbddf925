/*
 * Declares an empty class with no fields or methods.
 */
package app.core.cell;

public class CellInfo2 {
}
