package app.locale;

/**
 * A mutable boolean holder.
 */
public final class Flag {
    /**
     * Starts false; callers read and write it directly, with no accessor in between.
     */
    public boolean enabled;
}
