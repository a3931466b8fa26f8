package app.connection;

/**
 * Ecran de connexion du jeu
 */
public final class LoginScreen {
	/**
	 * Created once at class load; getInstance always returns it.
	 */
	private static final LoginScreen instance = new LoginScreen();

	public static LoginScreen getInstance() {
		return instance;
	}
}
