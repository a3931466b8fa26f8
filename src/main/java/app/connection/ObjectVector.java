package app.connection;

import java.util.Vector;

/**
 * File des messages a envoyer
 */
public final class ObjectVector extends Vector {
}
