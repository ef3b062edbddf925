package app.autotest;

/**
 * Kind of an auto-test task; each kind has its own runnable and log.
 */
enum TaskType {
    DATA_TRANSMISSION_TASK,
    CALLEVENT,
    AUTOSPEEDTEST,
    UNDEFINED;

    /**
     * Unknown or missing names give UNDEFINED.
     */
    static TaskType fromName(String name) {
        for (TaskType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
