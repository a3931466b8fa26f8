package app.net;

import java.util.Vector;

/// <summary>
/// Queue of the packets waiting to be sent.
/// </summary>
public final class ObjectVector extends Vector
{
}//end class ObjectVector
