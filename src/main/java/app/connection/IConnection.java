package app.connection;

/**
 * Connexion au serveur de jeu
 */
public interface IConnection {
}
