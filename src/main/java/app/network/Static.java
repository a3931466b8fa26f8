package app.network;

import java.util.Vector;

/**
 * Table of the registered classes.
 */
public final class Static
{
    private static final Vector registered = new Vector();

    /** Records the given class number as registered. */
    public static void regClass(int id)
    {
        // Appends on every call, duplicates included.
        registered.addElement(new Integer(id));
    }
}
