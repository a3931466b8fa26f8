package app.network;

/**
 * The credentials of the last login, filled by the game.
 */
public final class LoginConfig
{
    /**
     * A reconnect's login sends these as its first two strings.
     */
    public static String loginName;
    public static String loginPassword;
}
