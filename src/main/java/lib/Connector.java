package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Opens the game's connections through the J2ME Generic Connection Framework.
 */
public final class Connector
{
    /**
     * Opens the connection named by the given address, e.g. socket://host:port.
     */
    public static Connection open(String address) throws IOException
    {
        // Blocks until the connection opens or fails; a host that never answers can hold it a long
        // time.
        return javax.microedition.io.Connector.open(address);
    }
}
