package com.syratec.utility;

/**
 * Argument checks used by the builders and helpers.
 */
public final class Preconditions
{
    private Preconditions() {}

    /**
     * Returns the reference, so the check and an assignment can happen in one step.
     */
    public static <T> T checkNotNull(T reference)
    {
        if (reference == null) { throw new NullPointerException(); }
        return reference;
    }

    public static void checkArgument(boolean expression)
    {
        if (!expression) { throw new IllegalArgumentException(); }
    }

    public static void checkArgument(boolean expression, Object message)
    {
        if (!expression) { throw new IllegalArgumentException(String.valueOf(message)); }
    }
}
