package com.lorrirex.common.net.tcp;

import com.lorrirex.common.core.Action;
import com.lorrirex.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * TCP client.
 *
 */
public class TcpClient
{
    // //////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////

    private static final String TAG = "TcpClient";

    /**
     * The default SO_TIMEOUT (in milliseconds).
     */
    private static final int DEFAULT_SO_TIMEOUT = 20000;

    /**
     * The default connect timeout (in milliseconds).
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;

    /**
     * The default receive buffer size
     */
    private static final int RECV_BUFFER_SIZE = 8192; // 8KB

    // //////////////////////////////////////////////////////////////////////
    // FIELDS
    // //////////////////////////////////////////////////////////////////////

    private final Object mConnectLock = new Object();
    
    private final Socket mSocket;

    private volatile boolean mClosed = false;

    private SocketAddress mAddress;

    private int mSoTimeout = 0;

    private int mConnectTimeout = 0;

    // //////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////////

    /**
     * Creates a TCP client.
     * 
     * @param remoteHostname
     *            - the remote host name.
     * @param remotePort
     *            - the remote port
     */
    public TcpClient(String remoteHostname, int remotePort)
    {
        this(remoteHostname, remotePort, DEFAULT_SO_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Creates a TCP client.
     * 
     * @param remoteHostname
     *            - the remote host name.
     * @param remotePort
     *            - the remote port
     * @param soTimeout
     *            - the SO_TIMEOUT in milliseconds, 0 represents no SO_TIMEOUT.
     */
    public TcpClient(String remoteHostname, int remotePort, int soTimeout)
    {
        this(remoteHostname, remotePort, soTimeout, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Creates a TCP client.
     * 
     * @param remoteHostname
     *            - the remote host name.
     * @param remotePort
     *            - the remote port.
     * @param soTimeout
     *            - the SO_TIMEOUT in milliseconds, 0 represents no SO_TIMEOUT.
     * @param connectTimeout
     *            - the connect timeout in milliseconds, 0 represents no connect timeout.
     */
    public TcpClient(String remoteHostname, int remotePort, int soTimeout, int connectTimeout)
    {
        if (soTimeout < 0)
        {
            throw new IllegalArgumentException("soTimeout < 0");
        }
        if (connectTimeout < 0)
        {
            throw new IllegalArgumentException("connectTimeout < 0");
        }

        mAddress = new InetSocketAddress(remoteHostname, remotePort);
        mSoTimeout = soTimeout;
        mConnectTimeout = connectTimeout;
        mSocket = new Socket();
    }

    // //////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////

    /**
     * Connects this client.
     * 
     * @throws IOException
     */
    public void connect() throws IOException
    {
        if (mClosed)
        {
            throw new SocketException("TcpClient is closed.");
        }

        if (mSocket.isConnected())
        {
            throw new SocketException("TcpClient is connected.");
        }

        mSocket.setSoTimeout(mSoTimeout);
        mSocket.setReceiveBufferSize(RECV_BUFFER_SIZE);

        synchronized (mConnectLock)
        {
            mSocket.connect(mAddress, mConnectTimeout);
        }
    }

    /**
     * Sets the SO_TIMEOUT (in milliseconds).
     * 
     * @param soTimeout
     *            - the SO_TIMEOUT in milliseconds, 0 represents no SO_TIMEOUT.
     */
    public synchronized void setSoTimeout(int soTimeout) throws SocketException
    {
        mSocket.setSoTimeout(soTimeout);
        mSoTimeout = soTimeout;
    }

    public synchronized boolean isConnected()
    {
        if (mClosed)
        {
            return false;
        }
        return mSocket.isConnected();
    }

    public synchronized boolean isClosed()
    {
        if (mClosed)
        {
            return true;
        }
        return mSocket.isClosed();
    }

    public synchronized void close()
    {
        mClosed = true;

        if (!mSocket.isClosed())
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                Logger.v(TAG, "", e);
            }
        }
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        if (mClosed)
        {
            throw new SocketException("TcpClient is closed.");
        }

        return mSocket.getInputStream();
    }

    public synchronized OutputStream getOutputStream() throws IOException
    {
        if (mClosed)
        {
            throw new SocketException("TcpClient is closed.");
        }

        return mSocket.getOutputStream();
    }

    /**
     * Sends a data to remote.
     * 
     * @param data
     * @throws IOException
     */
    public void send(byte[] data) throws IOException
    {
        if (mClosed)
        {
            throw new SocketException("TcpClient is closed.");
        }

        if (data == null)
        {
            throw new IllegalArgumentException("data is null");
        }

        mSocket.getOutputStream().write(data);
    }

    /**
     * Receives a data from remote.
     * 
     * @param callback
     *            - the trigger callback, when the buffer received data.
     * @throws IOException
     */
    public void receive(Action.One<byte[]> callback) throws IOException
    {
        receive(RECV_BUFFER_SIZE, callback);
    }

    /**
     * Receives a data from remote.
     * 
     * @param blockSize
     *            - received size.
     * @param callback
     *            - the trigger callback, when the buffer received data.
     * @throws IOException
     */
    public void receive(int blockSize, Action.One<byte[]> callback) throws IOException
    {
        if (mClosed)
        {
            throw new SocketException("Socket is closed.");
        }

        if (blockSize < 0)
        {
            throw new IllegalArgumentException("blockSize < 0");
        }

        if (callback == null)
        {
            throw new IllegalArgumentException("callback is null");
        }

        InputStream in = mSocket.getInputStream();
        int len = -1;
        byte[] buffer = new byte[blockSize == 0 ? RECV_BUFFER_SIZE : blockSize];
        int totalLen = 0;
        byte[] totalBuffer = null;

        while ((len = in.read(buffer)) != -1)
        {
            byte[] tempBuffer = null;

            if (blockSize != 0)
            {
                tempBuffer = new byte[len];
                System.arraycopy(buffer, 0, tempBuffer, 0, len);

                callback.invoke(tempBuffer);

                tempBuffer = null;
            }
            else
            {
                tempBuffer = totalBuffer;
                totalBuffer = new byte[totalLen + len];
                if (tempBuffer != null)
                {
                    System.arraycopy(tempBuffer, 0, totalBuffer, 0, totalLen);
                    tempBuffer = null;
                }

                System.arraycopy(buffer, 0, totalBuffer, totalLen, len);
                totalLen += len;
            }
        }

        if (blockSize == 0)
        {
            callback.invoke(totalBuffer);
            totalBuffer = null;
        }
    }
}
