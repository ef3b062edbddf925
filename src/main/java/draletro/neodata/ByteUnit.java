/*
 * Binary byte units whose multipliers are powers of 1024, plus a picker that chooses the largest
 * unit not exceeding a byte count.
 */
package draletro.neodata;

public enum ByteUnit {
    B {
        @Override
        public long getMultiplier() {
            return 1L;
        }
    },
    KB {
        @Override
        public long getMultiplier() {
            return 1024L;
        }
    },
    MB {
        @Override
        public long getMultiplier() {
            return 1024L * 1024L;
        }
    },
    GB {
        @Override
        public long getMultiplier() {
            return 1024L * 1024L * 1024L;
        }
    };

    /**
     * Picks the largest unit whose multiplier is at most bytes: 1536 gives KB, 5 gives B and
     * 1073741824 gives GB. Zero and negative counts return KB, not B.
     */
    public static ByteUnit fromBytes(long bytes) {
        if (bytes <= 0) {
            return KB;
        } else if (bytes >= GB.getMultiplier()) {
            return GB;
        } else if (bytes >= MB.getMultiplier()) {
            return MB;
        } else if (bytes >= KB.getMultiplier()) {
            return KB;
        }
        return B;
    }

    public abstract long getMultiplier();
}
