/*
 * Appends each registered class number to one static Vector, keeping duplicates.
 */
package app.connection;

import java.util.Vector;

/**
 * Table des classes enregistrees
 */
public final class Static {
	private static final Vector registered = new Vector();

	public static void regClass(int id) {
		registered.addElement(new Integer(id));
	}
}
