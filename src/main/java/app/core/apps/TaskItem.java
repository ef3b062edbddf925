/*
 * Declares a class with two empty nested static classes and no members.
 */
package app.core.apps;

public class TaskItem {

    public static class Summary {
    }

    public static class Detail {
    }
}
