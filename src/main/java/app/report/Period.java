package app.report;

public class Period {

    /**
     * MT: incoming, MO: outgoing.
     */
    public enum Direction {
        MT, MO
    }
}
