package app.net;

import java.util.Vector;

/// <summary>
/// Table of the registered classes.
/// </summary>
public final class Static
{
    private static final Vector registered = new Vector();


    /// <summary>
    /// Records the given class number as registered.
    /// </summary>
    public static void regClass(int id)
    {
        // No duplicate check: an id registered twice is stored twice.
        registered.addElement(new Integer(id));
    }//end  regClass
}//end class Static
