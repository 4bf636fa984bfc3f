/*
 * Lists share targets. getIndex and fromOrdinal convert through ordinal, so reordering the
 * constants changes stored indices.
 */
package app.location;

public enum ShareType {
    TwitterTweet, FacebookShare, Error;

    public static ShareType fromOrdinal(int idx, ShareType defaultVal) {
        try {
            // An index below zero or past the last constant throws, and defaultVal is returned
            // instead.
            return ShareType.values()[idx];
        } catch (Throwable t) {
            return defaultVal;
        }
    }

    public int getIndex() {
        return ordinal();
    }
}
