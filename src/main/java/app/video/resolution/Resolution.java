package app.video.resolution;

/**
 * Video resolutions by their line count.
 */
public enum Resolution {
    HD(720);

    private final int value;

    Resolution(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
