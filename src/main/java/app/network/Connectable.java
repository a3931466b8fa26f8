package app.network;

/**
 * A connection to the game server.
 */
public interface Connectable
{
}
