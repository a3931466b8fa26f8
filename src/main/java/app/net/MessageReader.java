/*
 * Reads framed packets from the server on its own thread and hands each to the connection's
 * listener, until a read fails or the connection is closed. Each frame is a command byte, a length
 * and the content; once the key packet is read, every incoming byte, header included, goes through
 * the rolling key in ServerConnection.decryptByte, so bytes must be decrypted in arrival order. If
 * the loop ends while the connection still counts as open, the socket is closed and the listener
 * is told.
 */
package app.net;

import java.io.EOFException;
import java.io.IOException;

public final class MessageReader implements Runnable
{

    private ServerConnection connection;

    MessageReader(ServerConnection parent)
    {
        connection = parent;
    }//end  MessageReader


    public final void run()
    {
        byte contentId;
        try
        {
            // Checked only between frames, so a close is noticed once the current frame ends or a
            // read throws.
            while (connection.open)
            {
                contentId = connection.inputStream.readByte();
                if (ServerConnection.isEncrypted(connection))
                {
                    contentId = ServerConnection.decryptByte(connection, contentId);
                }//end if 
                int length;
                // Command -32 marks a long frame: the real command byte follows, then a four-byte
                // big-endian length instead of the usual two bytes.
                if (contentId == -32)
                {
                    contentId = connection.inputStream.readByte();
                    if (ServerConnection.isEncrypted(connection))
                    {
                        contentId = ServerConnection.decryptByte(connection, contentId);
                    }//end if 
                    if (ServerConnection.isEncrypted(connection))
                    {
                        // Java evaluates these operands left to right, so the four bytes are
                        // decrypted in arrival order and the key index stays in step.
                        length = (ServerConnection.decryptByte(connection, connection.inputStream.readByte()) & 255) << 24
                                | (ServerConnection.decryptByte(connection, connection.inputStream.readByte()) & 255) << 16
                                | (ServerConnection.decryptByte(connection, connection.inputStream.readByte()) & 255) << 8
                                | ServerConnection.decryptByte(connection, connection.inputStream.readByte()) & 255;
                    }//end if 
                    else
                    {
                        length = connection.inputStream.readInt();
                    }//end else
                }//end if 
                else
                {
                    if (ServerConnection.isEncrypted(connection))
                    {
                        byte highByte = connection.inputStream.readByte();
                        byte lowByte = connection.inputStream.readByte();
                        length = (ServerConnection.decryptByte(connection, highByte) & 255) << 8
                                | ServerConnection.decryptByte(connection, lowByte) & 255;
                    }//end if 
                    else
                    {
                        length = connection.inputStream.readUnsignedShort();
                    }//end else
                }//end else
                // Starts with at most 4096 bytes so a large announced length is not allocated all
                // at once.
                byte[] content = new byte[length < 4096 ? length : 4096];
                int readLength = 0;
                int offset = 0;
                connection.bytesReceived += 5;
                // read returns -1 at end of stream, which stops the loop short and leads to the
                // EOFException below.
                while (offset != -1 && readLength < length)
                {
                    if (readLength == content.length)
                    {
                        // Doubles the buffer until doubling would pass the length, then sizes it
                        // exactly: for length 10000 it goes 4096, 8192, 10000, so content.length
                        // equals length when reading completes.
                        int capacity = length - readLength > readLength ? readLength * 2 : length;
                        byte[] grown = new byte[capacity];
                        System.arraycopy(content, 0, grown, 0, readLength);
                        content = grown;
                    }//end if 
                    offset = connection.inputStream.read(content, readLength, content.length - readLength);
                    if (offset > 0)
                    {
                        readLength += offset;
                        connection.bytesReceived += offset;
                        int total = connection.bytesReceived + connection.bytesSent;
                        // Shows kilobytes with one rough decimal: a total of 2560 gives 2 and
                        // 512/102 = 5, so "2.5Kb".
                        connection.statusText = total / 1024 + "." + total % 1024 / 102 + "Kb";
                    }//end if 
                }//end while
                if (readLength < length)
                {
                    throw new EOFException();
                }//end if 
                if (ServerConnection.isEncrypted(connection))
                {
                    for (int i = 0; i < content.length; i++)
                    {
                        content[i] = ServerConnection.decryptByte(connection, content[i]);
                    }//end for 
                }//end if 
                Packet packet = new Packet(contentId, content);
                try
                {
                    // Command -27 carries the key and is consumed here instead of reaching the
                    // listener.
                    if (packet.command == -27)
                    {
                        readKeyPacket(packet);
                    }//end if 
                    else
                    {
                        connection.listener.onMessage(packet);
                    }//end else
                }//end try 
                catch (Exception err)
                {
                    // Errors from one packet are printed and skipped so they do not end the
                    // reader.
                    err.printStackTrace();
                }//end catch 
            }//end while 
        }//end try 
        catch (Exception ex)
        {
        }//end catch 
        // Still open means the loop ended through an exception rather than closeAll, so the
        // connection is torn down here.
        if (connection.open)
        {
            if (connection.socket != null)
            {
                ServerConnection.closeConnection(connection);
            }//end if 
            if (connection.listener != null)
            {
                long connectionTime = System.currentTimeMillis() - ServerConnection.getLastConnectTime(connection);
                // A drop within 500 ms of the connect time counts as a failed connect, not a
                // disconnect.
                if (connectionTime > 500L)
                {
                    System.out.println("Disconnected");
                    connection.listener.onDisconnected();
                }//end if 
                else
                {
                    System.out.println("ConnectionFail");
                    connection.listener.onConnectionFail();
                }//end else
            }//end if 
        }//end if 
    }//end  run


    /// <summary>
    /// Reads key packet from the server and generates keys for encryption
    /// </summary>
    /// <param name="keyMessage">Packet containing the keys</param>
    private void readKeyPacket(Packet keyMessage) throws IOException
    {
        byte length = keyMessage.reader().readByte();
        connection.key = new byte[length];
        for (int i = 0; i < length; i++)
        {
            connection.key[i] = keyMessage.reader().readByte();
        }//end for 
        // Turns the key into running XORs, each byte XORed with the already updated one before it:
        // [1, 2, 4] becomes [1, 3, 7].
        for (int i = 0; i < connection.key.length - 1; i++)
        {
            connection.key[i + 1] ^= connection.key[i];
        }//end for 
        // From here on every byte read or written passes through the key.
        ServerConnection.setEncrypted(connection, true);
    }//end  readKeyPacket


}//end class MessageReader
