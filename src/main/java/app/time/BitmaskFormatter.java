package app.time;

/**
 * Labels come out in ascending bit order, so the text is stable for a given mask: flags 10 (binary
 * 1010) calls the mapper with 2, then 8, giving "[label2, label8]".
 */
public final class BitmaskFormatter {

    /**
     * Formats an integer bitmask into a human-readable string.
     * <p>
     * Each set bit is passed, lowest first, to the given {@link FlagMapper}, and the labels
     * are joined as a bracketed, comma-separated list.
     *
     * @param flags  The bitmask containing the flags to be formatted.
     * @param mapper A function that maps a flag to its label.
     * @return A formatted string representation of the flags.
     */
    public static String formatFlags(int flags, FlagMapper<String> mapper) {
        StringBuilder combined = new StringBuilder();
        int count = 0;
        int remainingFlags = flags;
        combined.append("[");
        // A zero mask skips the loop and yields "[]"; the mapper is never called.
        while (remainingFlags != 0) {
            // This works for the sign bit too: 1 << 31 is Integer.MIN_VALUE, and clearing it ends
            // the loop.
            int nextFlag = Integer.numberOfTrailingZeros(remainingFlags);
            int bit = 1 << nextFlag;
            // Clearing the visited bit guarantees termination after at most 32 passes.
            remainingFlags &= ~bit;
            if (count > 0) {
                combined.append(", ");
            }
            combined.append(mapper.toLabel(bit));
            count++;
        }
        combined.append("]");
        return combined.toString();
    }

    /**
     * A functional interface that defines a method for transforming a bitmask flag
     * into a different representation.
     *
     * @param <R> The desired return type for the representation (e.g., String).
     */
    public interface FlagMapper<R> {
        /**
         * Transforms a single bitmask flag into its representation.
         *
         * @param flag The power of two integer representing a single flag.
         * @return The representation of the flag.
         */
        R toLabel(int flag);
    }
}
