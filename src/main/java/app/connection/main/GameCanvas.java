package app.connection.main;

/**
 * Ecran du jeu, pour ce qu'en utilise la connexion
 */
public final class GameCanvas {
	// Message affiche a l'ecran, null si aucun
	public static String message;
	public static Object currentScreen;

	public static void showMessage(String text) {
		message = text;
		// Also printed, so the text reaches standard output.
		System.out.println(text);
	}

	public static void hideMessage() {
		message = null;
	}
}
