package app.connection.main;

/**
 * MIDlet du jeu, pour ce qu'en utilise la connexion
 */
public final class GameMidlet {
	/**
	 * Stays 0 until the game assigns it.
	 */
	public static int port;
}
