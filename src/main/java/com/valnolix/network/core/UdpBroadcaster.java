/*
 * Broadcasts the current message as a Gson JSON string over UDP at a fixed period. setMessage must
 * be called before start, because every send reads the message, and start must come before stop.
 * Each send refreshes the message's IP from the Wi‑Fi interface, looks up the broadcast address
 * and targets discoveryPort. When no broadcast address is found, that round is skipped.
 */
package com.valnolix.network.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.valnolix.network.util.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class UdpBroadcaster {

    private Context mContext;
    private long timerPeriod;
    private Timer timer;
    private int discoveryPort;
    private BaseUdpMessage mMessage;
    private BroadcastTask mBroadcastTask;

    public UdpBroadcaster(Context pContext, long pTimerPeriod, int pPort) {
        this.mContext = pContext;
        timerPeriod = pTimerPeriod;
        discoveryPort = pPort;
    }

    public void start() {
        timer = new Timer();
        mBroadcastTask = new BroadcastTask();
        // A delay of 0 sends the first packet at once, then one every timerPeriod ms.
        timer.schedule(mBroadcastTask, 0, timerPeriod);
    }

    public void stop() {
        // Cancelling the Timer stops further runs, and closing the socket makes any send still in
        // progress skip.
        timer.cancel();
        if (mBroadcastTask.socket != null) {
            mBroadcastTask.socket.close();
        }
    }

    public void setMessage(BaseUdpMessage pMessage) {
        this.mMessage = pMessage;
    }

    private String fillMessage() {
        mMessage.setIp(NetworkUtil.getWifiIp(mContext));
        return new Gson().toJson(mMessage);
    }

    private class BroadcastTask extends TimerTask {

        DatagramSocket socket = null;

        public BroadcastTask() {
            try {
                // Binds to any free local port. Broadcast must be enabled, or sends to a broadcast
                // address are refused.
                socket = new DatagramSocket(0);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                sendMessage(socket);
            } catch (SocketException e) {
                e.printStackTrace();
                Log.d("BroadcastTask", "SocketException");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("BroadcastTask", "IOException");
            }
        }

        private void sendMessage(DatagramSocket socket) throws IOException {
            String data = fillMessage();
            InetAddress address = NetworkUtil.getBroadcastAddress(mContext);
            if (address == null) {
                return;
            }
            DatagramPacket packet;
            packet = new DatagramPacket(data.getBytes(), data.getBytes().length,
                    address, discoveryPort);

            // If the socket failed to open, it stays null and the send is skipped here; the log
            // line still runs.
            if (socket != null && !socket.isClosed()) {
                socket.send(packet);
            }
            Log.d("TCP_CORE", "broadcast >>" + address.getHostAddress() + ">>" + data);
        }
    }
}
