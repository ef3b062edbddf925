/*
 * Nests an enum with a single constant that carries the integer code 0.
 */
package app.screen;

public class ScreenState {

    public enum DisplayState {
        STATE_UNKNOWN(0);

        private final int code;

        DisplayState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
