package app.connection;

/**
 * Identifiants de la derniere connexion, remplis par le jeu
 */
public final class LoginInfo {
	/**
	 * Sent, with the password, as the first strings of a reconnect's login.
	 */
	public static String userId;
	public static String password;
}
