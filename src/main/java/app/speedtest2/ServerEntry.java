/*
 * Holds one server definition: a code range packed into key, a URL template, and a count used to
 * pick a random server index. equals and hashCode use count, key, tag and name but not url.
 * Rewriting the URL therefore leaves equality unchanged, while setName and setCount alter it.
 */
package app.speedtest2;

public class ServerEntry {
    private final String tag;
    /**
     * Configured URL, compared in equals and hashCode.
     */
    private String name;
    private String url;
    /**
     * first code of the range
     */
    final int rangeStart;
    /**
     * last code of the range
     */
    final int rangeEnd;
    /**
     * Highest server index substituted for [SERVER_IDX].
     */
    int count;
    /**
     * Encodes the range as rangeStart * 1000 + rangeEnd.
     */
    private final int key;

    ServerEntry(int key, String name, int count, String tag) {
        this.key = key;
        this.name = name;
        this.url = name;
        // For example, key 1999 gives the range 1 to 999. Key -1 gives rangeStart 0 and rangeEnd
        // -1, which covers no code.
        this.rangeStart = key / 1000;
        this.rangeEnd = key % 1000;
        this.count = Math.max(0, count);
        this.tag = tag;
    }

    private static int randomInRange(int min, int max) {
        // The result is uniform over min..max inclusive. Math.random() is below 1, so with min 1
        // and max 3 the product lies in [0, 3), truncates to 0-2, and then has 1 added.
        return ((int) (Math.random() * ((max - min) + 1))) + min;
    }

    public String getTag() {
        return this.tag;
    }

    void setUrl(String url) {
        this.url = url.trim();
    }

    boolean covers(int code) {
        return rangeStart <= code && rangeEnd >= code;
    }

    void replacePlaceholder() {
        // The chosen index is written into url itself, so later calls find no placeholder and keep
        // the same index.
        url = (count >= 1 ? url.replace("[SERVER_IDX]", String.valueOf(randomInRange(1, count))) : url).trim();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerEntry)) {
            return false;
        }
        ServerEntry serverEntry = (ServerEntry) obj;
        return count == serverEntry.count && key == serverEntry.key && tag.equals(serverEntry.tag) && name.equals(serverEntry.name);
    }

    void setCount(int count) {
        this.count = count;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return ((((((count + 2) * 3) + tag.hashCode()) * 5) + name.hashCode()) * 7) + key;
    }

    String getName() {
        return name;
    }

    int getCount() {
        return count;
    }

    public boolean hasUrl() {
        return url != null && url.trim().length() > 0;
    }

    int getKey() {
        return key;
    }

    /**
     * Creates a placeholder {@link ServerEntry} with default values.
     */
    ServerEntry() {
        this(-1, "", 0, "");
    }
}
