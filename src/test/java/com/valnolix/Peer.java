/*
 * Plays a peer on loopback for the tests. It reads one JSON announcement from a UDP socket on port
 * 4445, then opens a TCP link to the port it is given. Reading and writing over that link are one
 * JSON object per line. Once connect has run, a daemon thread sends "ping" every 500 ms until
 * close, so the tests must call announcement, then connect, then send or nextLine.
 */
package com.valnolix;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a peer app on the WiFi, on loopback: it hears the bridge's UDP announcement on port 4445,
 * connects to the announced TCP port and keeps the link by sending "ping" every half second.
 */
class Peer implements Closeable {

    private final DatagramSocket udp;
    private Socket tcp;
    private BufferedReader in;
    private PrintWriter out;
    private volatile boolean open = true;

    Peer() throws IOException {
        // The socket is created unbound so that address reuse can be set before the bind; once a
        // socket is bound, the setting no longer applies.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        // A receive that gets nothing within 5 s throws SocketTimeoutException.
        udp.setSoTimeout(5000);
        udp.bind(new InetSocketAddress(4445));
    }

    JSONObject announcement() throws IOException, JSONException {
        // Datagrams longer than 2048 bytes are cut to the buffer size.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        udp.receive(packet);
        // Only getLength bytes are decoded, so stale bytes left in the buffer never reach the JSON
        // parser.
        return new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
    }

    void connect(int port) throws IOException {
        tcp = new Socket("127.0.0.1", port);
        tcp.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush makes each println reach the socket at once.
        out = new PrintWriter(tcp.getOutputStream(), true);
        // The loop checks the volatile flag, so close stops it within one 500 ms sleep; an
        // interrupt ends it at once.
        Thread pinger = new Thread(() -> {
            while (open) {
                send("ping");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the pinger cannot keep the JVM running after a test ends.
        pinger.setDaemon(true);
        pinger.start();
    }

    /**
     * Synchronized so that a test's line and a ping from the pinger thread never interleave on the
     * writer.
     */
    synchronized void send(String line) {
        out.println(line);
    }

    JSONObject nextLine() throws IOException, JSONException {
        // A reply that takes longer than 5 s makes readLine throw SocketTimeoutException.
        return new JSONObject(in.readLine());
    }

    @Override
    public void close() throws IOException {
        open = false;
        udp.close();
        if (tcp != null) {
            tcp.close();
        }
    }
}
