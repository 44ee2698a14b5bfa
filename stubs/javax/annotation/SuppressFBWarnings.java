package javax.annotation;

/**
 * Stand-in for the host's annotation that silences a static analysis warning.
 */
public @interface SuppressFBWarnings
{
    /** @return the warnings silenced */
    String[] value();

    /** @return why */
    String justification();
}
