/*
 * Tests TcpClient against a loopback peer on a free port. For each connection the peer reads 5
 * bytes, writes them back reversed followed by 20 zero bytes, and then closes, so every exchange
 * yields 25 bytes. connected opens a client and sends the 5 bytes the peer waits for. receive then
 * passes the reply to a callback, either in blocks of a given size or all at once. The peer thread
 * runs from startPeer until stopPeer closes its server socket.
 */
package com.lorrirex.common.net.tcp;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.core.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TcpClientTest extends AppTestCase {

    private ServerSocket mServer;

    /** A loopback server that reads 5 bytes, answers with them reversed and then 20 bytes, and closes. */
    @Before
    public void startPeer() throws Exception {
        mServer = new ServerSocket(0);
        // Handles one connection at a time until the server socket is closed; after that, accept
        // throws and the loop ends.
        new Thread(() -> {
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] got = new byte[5];
                    for (int i = 0; i < 5; i++) {
                        // Blocks until the client's 5 bytes arrive, so a client must send before
                        // it can receive anything.
                        got[i] = (byte) in.read();
                    }
                    OutputStream out = socket.getOutputStream();
                    for (int i = 4; i >= 0; i--) {
                        out.write(got[i]);
                    }
                    // Twenty zero bytes follow the reversed five; the socket then closes at the
                    // end of the try block, which ends the client's read.
                    out.write(new byte[20]);
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
    }

    @After
    public void stopPeer() throws Exception {
        mServer.close();
    }

    private TcpClient connected() throws Exception {
        TcpClient client = new TcpClient("127.0.0.1", mServer.getLocalPort());
        client.connect();
        client.send(new byte[] {1, 2, 3, 4, 5});
        return client;
    }

    @Test
    public void sendAndReceiveInBlocksAndWhole() throws Exception {
        TcpClient client = connected();
        assertTrue(client.isConnected());
        List<byte[]> blocks = new ArrayList<>();
        // With a block size of 4, the 25 bytes arrive over several calls of at most 4 bytes each.
        // receive returns only after the peer closes, since blocks is checked right after the
        // call.
        client.receive(4, new Action().new One<byte[]>() {
            @Override
            public void invoke(byte[] block) {
                blocks.add(block);
            }
        });
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            assertTrue(block.length <= 4);
            all.write(block);
        }
        assertEquals(25, all.size());
        // The first 5 bytes are the sent bytes in reverse order.
        assertArrayEquals(new byte[] {5, 4, 3, 2, 1}, java.util.Arrays.copyOf(all.toByteArray(), 5));
        client.close();
        assertTrue(client.isClosed());
        // After close, the client reports closed and not connected.
        assertFalse(client.isConnected());

        client = connected();
        byte[][] whole = new byte[1][];
        // A size of 0 delivers the whole 25-byte reply in a single call.
        client.receive(0, new Action().new One<byte[]>() {
            @Override
            public void invoke(byte[] data) {
                whole[0] = data;
            }
        });
        assertEquals(25, whole[0].length);
        client.close();
    }

    @Test
    public void connectTwiceOrAfterCloseThrows() throws Exception {
        TcpClient client = connected();
        try {
            // A second connect on a client that is already connected throws SocketException.
            client.connect();
            fail();
        } catch (SocketException expected) {
        }
        client.close();
        try {
            // A closed client can neither reconnect nor send; both throw SocketException.
            client.connect();
            fail();
        } catch (SocketException expected) {
        }
        try {
            client.send(new byte[1]);
            fail();
        } catch (SocketException expected) {
        }
    }
}
