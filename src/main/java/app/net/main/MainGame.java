package app.net.main;

/// <summary>
/// The game's screen, as far as the connection uses it.
/// </summary>
public final class MainGame
{
    /// <summary>
    /// The message on screen, null when none is shown.
    /// </summary>
    public static String message;
    public static long currentState;


    public static void showMessage(String text)
    {
        message = text;
        // Printed too, so the text also reaches standard output.
        System.out.println(text);
    }//end  showMessage


    public static void hideMessage()
    {
        message = null;
    }//end  hideMessage
}//end class MainGame
