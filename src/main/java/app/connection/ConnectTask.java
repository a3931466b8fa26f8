/*
 * Opens the socket for a ServerConnection on its own thread while a TimeoutWatchdog races it. It
 * then opens the data streams, starts the sender and reader threads and sends the unencrypted key
 * request. The owner's connecting, connected and cancelled flags are shared with the watchdog,
 * which decides which side reports a failure.
 */
package app.connection;

import javax.microedition.io.SocketConnection;

import lib.Connector;

public final class ConnectTask implements Runnable
{ 
    private final String address;
    final ServerConnection owner;
    
    
    ConnectTask(ServerConnection owner, String adress)
    {
        this.owner = owner;
        this.address = adress;
    }
    
    public final void run()
    {
    	// Reinitialisation event
    	owner.cancelled = false;
    	// The watchdog starts before Connector.open so that its 20-second limit also covers an
    	// open that blocks.
    	new Thread(new TimeoutWatchdog(this)).start();

    	
        owner.connecting = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // connected must already be true when the sender and reader threads start, because both of
        // them loop only while it holds.
        owner.connected = true;
        try {
            owner.socket = (SocketConnection)Connector.open(address); 
            if (owner.cancelled) {
                // Le watchdog a deja signale l'echec : on ferme la socket arrivee trop tard
                owner.disconnect();
                return;
            }
            owner.output = owner.socket.openDataOutputStream();
            owner.input = owner.socket.openDataInputStream();
            
            // Sender
            new Thread(ServerConnection.getSender(owner)).start();
            
            // Lecteur
            owner.readThread = new Thread(new MessageReader(owner));
            owner.readThread.start();
            
            ServerConnection.setConnectTime(owner, System.currentTimeMillis());
            // Written directly rather than queued, because MessageSender drains its queue only
            // after encryption is on. Type 0xE5 is also the type the reader handles as the key
            // reply.
            ServerConnection.writeTo(owner, new Message((byte)0xE5));
                        
            owner.connecting = false;
            owner.listener.onConnectOK();
        } catch (Exception e) {
            // Echec connexion
        	try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
            // If the watchdog has already set cancelled, it has reported the failure, so this
            // skips a second report.
            if(!owner.cancelled && owner.listener!=null)
            {            	
            	owner.disconnect();
            	owner.listener.onConnectionFail();            	
            }
        }
    }
}
