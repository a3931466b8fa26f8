package app.connection;

/**
 * Session en cours, remplie par le jeu
 */
public final class SessionInfo {
	// Cle pour reprendre la session apres une reconnexion
	public static String sessionKey;
}
