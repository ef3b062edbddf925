package app.autotest;

/**
 * Why a task could not start; null while nothing blocks it.
 */
enum BlockingState {
    /** Another task of a sequential campaign was still running. */
    BLOCKED
}
