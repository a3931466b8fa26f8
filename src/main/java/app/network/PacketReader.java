package app.network;

import java.io.EOFException;
import java.io.IOException;

/**
 * Background thread that reads incoming packets from the socket.
 * Handles packet framing:
 *   [1 byte id] [2 bytes length] [N bytes data]
 * An id of -32 marks an extended header: the real id follows, then a
 * 4-byte length.
 * After reading the encryption-key packet, all subsequent bytes are
 * decrypted with the key.
 *
 * When the connection drops, it notifies the event listener:
 *   - If more than 500 ms passed since connecting: onDisconnected()
 *   - Otherwise: onConnectFailed()
 */
public final class PacketReader implements Runnable
{
    private NetConnection connection;

    PacketReader(NetConnection conn)
    {
        this.connection = conn;
    }

    public final void run()
    {
        try
        {
            while (this.connection.connected)
            {
                // At stream end this throws, which ends the loop through the outer catch.
                byte packetId = this.connection.input.readByte();
                if (NetConnection.isEncrypted(this.connection))
                {
                    packetId = NetConnection.decryptByte(this.connection, packetId);
                }

                int dataLength;
                // Tested after decryption, so once the cipher is on, the -32 marker is itself
                // encrypted.
                if (packetId == -32)
                {
                    // Extended length packet — real id and 4-byte length follow
                    packetId = this.connection.input.readByte();
                    if (NetConnection.isEncrypted(this.connection))
                    {
                        packetId = NetConnection.decryptByte(this.connection, packetId);
                    }
                    if (NetConnection.isEncrypted(this.connection))
                    {
                        // Big-endian. Bytes 00 01 02 03 give 66051.
                        dataLength = (NetConnection.decryptByte(this.connection, this.connection.input.readByte()) & 255) << 24
                                | (NetConnection.decryptByte(this.connection, this.connection.input.readByte()) & 255) << 16
                                | (NetConnection.decryptByte(this.connection, this.connection.input.readByte()) & 255) << 8
                                | NetConnection.decryptByte(this.connection, this.connection.input.readByte()) & 255;
                    }
                    else
                    {
                        dataLength = this.connection.input.readInt();
                    }
                }
                else if (NetConnection.isEncrypted(this.connection))
                {
                    byte hi = this.connection.input.readByte();
                    byte lo = this.connection.input.readByte();
                    dataLength = (NetConnection.decryptByte(this.connection, hi) & 255) << 8
                            | NetConnection.decryptByte(this.connection, lo) & 255;
                }
                else
                {
                    dataLength = this.connection.input.readUnsignedShort();
                }

                // Only the 4-byte form can go negative (top bit set). The 2-byte forms give 0 to
                // 65535.
                if (dataLength < 0)
                {
                    throw new IOException("Invalid packet length: " + dataLength);
                }

                // Read packet body; the buffer grows with the data actually received
                byte[] data = new byte[Math.min(dataLength, 4096)];
                // The first buffer is at most 4096 bytes, so a large declared length allocates
                // only as data actually arrives.
                int received = 0;
                int bytesRead = 0;
                // Every header is counted as 5 bytes, whichever form was read.
                this.connection.bytesReceived += 5;
                while (bytesRead != -1 && received < dataLength)
                {
                    if (received == data.length)
                    {
                        data = growBuffer(data, dataLength);
                    }
                    // A zero-byte read just loops again. A -1 stops the loop, and the short count
                    // then raises EOFException.
                    if ((bytesRead = this.connection.input.read(data, received, data.length - received)) > 0)
                    {
                        received += bytesRead;
                        this.connection.bytesReceived += bytesRead;
                        int total = this.connection.bytesReceived + this.connection.bytesSent;
                        // For example, a total of 3000 shows "2.9Kb" (3000/1024 = 2, 952/102 = 9).
                        this.connection.statusText = total / 1024 + "." + total % 1024 / 102 + "Kb";
                    }
                }
                if (received < dataLength)
                {
                    throw new EOFException();
                }

                // Decrypt body
                if (NetConnection.isEncrypted(this.connection))
                {
                    // Decrypted only after the whole body is read, so key positions follow wire
                    // order: id, length, then body.
                    for (int i = 0; i < data.length; ++i)
                    {
                        data[i] = NetConnection.decryptByte(this.connection, data[i]);
                    }
                }

                Packet packet = new Packet(packetId, data);
                try
                {
                    if (packet.id == -27)
                    {
                        // Encryption key packet — set up cipher and don't forward to game logic
                        applyKeyPacket(packet);
                    }
                    else
                    {
                        // Normal game packet — forward to listeners
                        this.connection.listener.onPacket(packet);
                    }
                }
                catch (Exception e)
                {
                    // A listener exception is printed and reading continues with the next packet.
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
        }

        // Connection was dropped
        if (this.connection.connected)
        {
            // Reached with connected still true only when the drop was not caused by
            // closeStreams(), which clears the flag first.
            if (this.connection.socket != null)
            {
                NetConnection.closeConnection(this.connection);
            }
            if (this.connection.listener != null)
            {
                // lastActivity is set when ConnectTask opens the streams. A drop within 500 ms of
                // that counts as a failed connect.
                if (System.currentTimeMillis() - NetConnection.getLastActivity(this.connection) > 500L)
                {
                    System.out.println("Disconnected");
                    this.connection.listener.onDisconnected();
                }
                else
                {
                    System.out.println("ConnectionFail");
                    this.connection.listener.onConnectFailed();
                }
            }
        }
    }

    private static byte[] growBuffer(byte[] buffer, int limit)
    {
        // Doubles the buffer until the next doubling would pass half the limit, then jumps to the
        // limit. For 10000: 4096, then 8192, then 10000.
        int size = buffer.length > limit / 2 ? limit : buffer.length * 2;
        byte[] grown = new byte[size];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        return grown;
    }

    /**
     * Set up the XOR encryption key from the key exchange packet.
     * Each key byte is XORed with the previous byte to derive the cipher.
     */
    private void applyKeyPacket(Packet packet) throws IOException
    {
        // The first data byte gives the key length; the key bytes follow it.
        int keyLength = packet.getDataStream().readByte();
        this.connection.encryptionKey = new byte[keyLength];
        for (int i = 0; i < keyLength; ++i)
        {
            this.connection.encryptionKey[i] = packet.getDataStream().readByte();
        }
        // Each byte is XORed with the already combined previous byte. Raw 1,2,4 becomes 1,3,7.
        for (int i = 0; i < this.connection.encryptionKey.length - 1; ++i)
        {
            this.connection.encryptionKey[i + 1] ^= this.connection.encryptionKey[i];
        }
        // From the next byte on, reads are decrypted, and the sender starts flushing its queue.
        NetConnection.setEncrypted(this.connection, true);
    }
}
