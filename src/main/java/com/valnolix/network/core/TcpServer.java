/*
 * Runs a TCP server on a port the system picks and keeps one reader thread per client, keyed by
 * the client's host address. run opens the socket, reports the port to the listener, then accepts
 * clients until stopServer closes the socket; the resulting exception ends the loop and onStop is
 * called. Each client thread passes every received line to messageReceived and removes itself when
 * its stream ends or fails. sendMessage writes one line to every stored client.
 */
package com.valnolix.network.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TcpServer implements Runnable {

    /**
     * Set inside run, not when the task is submitted, so isRunning stays false until the server
     * thread has started.
     */
    private boolean mRunning = false;
    private int port;
    private ServerSocket serverSocket;
    private ConnectionsListener mListener;
    private ConcurrentHashMap<String, Connection> mConnections;

    public TcpServer(ConnectionsListener pListener) {
        this.mListener = pListener;
        mConnections = new ConcurrentHashMap<>();
    }

    @Override
    public void run() {
        mRunning = true;

        try {
            openSocket();
            waitConnection();

        } catch (IOException e) {
            e.printStackTrace();
        }
        mRunning = false;
        mListener.onStop();
    }

    public void openSocket() throws IOException {
        // Port 0 asks the system for any free port; onSocketOpened is how callers learn which one
        // it chose.
        serverSocket = new ServerSocket(0);

        port = serverSocket.getLocalPort();
        mListener.onSocketOpened(port);
    }

    private void waitConnection() throws IOException {
        while (mRunning) {
            // Blocks until a client connects. Once stopServer closes the socket, this throws and
            // run exits.
            Socket client = serverSocket.accept();
            Connection connection = new Connection(client);
            addConnection(connection);
            connection.start();
        }
    }

    private void addConnection(Connection pConnection) {
        // A second client from the same address replaces the earlier entry in the map.
        mConnections.put(pConnection.getSocketName(), pConnection);
        mListener.onClientConnected(pConnection.getSocketName());
    }

    private void removeConnection(String name) {
        Log.d("Reconnect", "remove");
        mConnections.remove(name);
        mListener.onDisconnected(name);
    }

    public void closeAllConnections() {
        // ConcurrentHashMap allows removal through the iterator. Each closed client's reader
        // thread also calls removeConnection once its blocked read fails.
        Iterator<Connection> iterator = mConnections.values().iterator();
        while (iterator.hasNext()) {
            Connection connection = iterator.next();
            connection.close();
            iterator.remove();
        }
    }

    /**
     * Returns a copy, so callers can iterate while clients join or leave.
     */
    public List<Connection> getConnections() {
        List<Connection> result = new ArrayList<>();
        for (Connection connection : mConnections.values()) {
            result.add(connection);
        }
        return result;
    }

    public void sendMessage(String pMessage) {
        Log.d("TCP_CORE", "Message>>> " + pMessage);
        // The map's iterator tolerates a connection removing itself during this loop when its
        // writer has failed.
        for (Connection con : mConnections.values()) {
            Log.d("Reconnect", mConnections.size() + " connections");
            con.sendMessage(pMessage.getBytes());
        }
    }

    public void stopServer() {
        mRunning = false;
        try {
            // Closing the server socket first wakes the blocked accept so that the run loop can
            // end.
            serverSocket.close();
            closeAllConnections();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public interface ConnectionsListener {
        void onClientConnected(String pConnection);

        void onDisconnected(String pConnection);

        void onStop();

        void onSocketOpened(int pPort);

        void messageReceived(String pMessage);
    }

    private class Connection extends Thread {

        private boolean isRun = false;
        private final Socket socket;
        private PrintWriter mOut;
        private BufferedReader in;
        private String name;

        public Connection(Socket pSocket) {
            name = pSocket.getInetAddress().getHostAddress();
            socket = pSocket;
            try {
                socket.setOOBInline(true);
                // A read that gets no data for 2000 ms throws, which ends readMessage and closes
                // this client.
                socket.setSoTimeout(2000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                // Autoflush is on, so each println is sent at once.
                mOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            isRun = true;
            try {
                readMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            close();
            removeConnection(name);
        }

        private void readMessage() throws IOException {
            while (isRun) {
                Log.d("TCPServer", "read");
                // Reads one character first to detect end of stream (-1), then prepends it to the
                // rest of the line. Example: input "ping\n" gives 'p' + "ing" = "ping".
                int b = in.read();
                char c = (char) b;
                if (b != -1) {
                    String serverMessage = c + in.readLine();
                    Log.d("ConnectionLi", "message received");
                    if (serverMessage != null && mListener != null) {
                        mListener.messageReceived(serverMessage);
                    }
                } else {
                    break;
                }
            }
        }

        public String getSocketName() {
            return name;
        }

        public void sendMessage(byte[] pMessage) {
            // checkError turns true once a write has failed; from then on the connection is closed
            // and dropped instead of written to.
            if (mOut != null && !mOut.checkError()) {
                mOut.println(new String(pMessage));
                mOut.flush();
            } else {
                close();
                removeConnection(name);
            }
        }

        private void close() {
            isRun = false;
            try {
                mOut.close();
                in.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
