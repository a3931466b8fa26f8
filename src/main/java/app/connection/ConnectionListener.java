package app.connection;

/**
 * Evenements de la connexion, fournis par le jeu
 */
public interface ConnectionListener {
	// Connexion ouverte, cle demandee
	void onConnectOK();

	// Echec ou delai depasse a la connexion
	void onConnectionFail();

	// Connexion perdue
	void onDisconnected();

	// Message recu du serveur
	void onMessage(Message message);
}
