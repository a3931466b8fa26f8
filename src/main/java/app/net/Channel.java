package app.net;

/// <summary>
/// A channel to the game server.
/// </summary>
public interface Channel
{
}//end interface Channel
