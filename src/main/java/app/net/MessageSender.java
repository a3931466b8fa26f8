/*
 * Queues outgoing packets and, on its own thread, writes them to the server in order once
 * encryption is on, polling every 10 ms until the connection closes.
 */
package app.net;

public final class MessageSender implements Runnable
{
    private ServerConnection connection;
    private ObjectVector queue;


    public MessageSender(ServerConnection parent)
    {
        connection = parent;
        queue = new ObjectVector();
    }//end  MessageSender


    public final void enqueue(Packet packet)
    {
        queue.addElement(packet);
    }//end  enqueue


    public final void run()
    {
        Packet packet;
        while (connection.open)
        {
            // Packets sent before the key packet is processed wait here; ConnectTask writes the
            // key request directly, bypassing this queue.
            if (ServerConnection.isEncrypted(connection))
            {
                while (queue.size() > 0)
                {
                    packet = (Packet) queue.elementAt(0);
                    queue.removeElementAt(0);
                    ServerConnection.writeTo(connection, packet);
                }//end while
            }//end if 
            try
            {
                Thread.sleep(10L);
            }//end try 
            catch (InterruptedException ex)
            {
            }//end catch 
        }//end while 
    }//end  run


}//end class MessageSender
