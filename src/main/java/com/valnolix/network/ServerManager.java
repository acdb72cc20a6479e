/*
 * Wraps one TcpServer and turns Bluetooth characteristic values or plain integers into JSON
 * WifiMessage strings, which are sent to every connected client. init must run first, because
 * every other method uses the server it creates.
 */
package com.valnolix.network;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valnolix.model.WifiMessage;
import com.valnolix.network.core.TcpServer;

import java.math.BigInteger;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class ServerManager {

    private TcpServer mTcpServer;

    public void init(TcpServer.ConnectionsListener pListener) {
        mTcpServer = new TcpServer(pListener);
    }

    public void startServer() {
        if (!mTcpServer.isRunning()) {
            // A fresh single-thread executor runs the server loop. shutdown accepts no new tasks
            // but lets run keep going, and the thread ends when run returns.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(mTcpServer);
            service.shutdown();
        }
    }

    public void stopTcpServer() {
        mTcpServer.stopServer();
    }

    public void sendMessage(BluetoothGattCharacteristic characteristic) {
        try {
            mTcpServer.sendMessage(new WifiMessage(characteristic.getUuid(), characteristic.getValue()).toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(UUID uuid, int value) {
        try {
            // toByteArray gives the shortest two's-complement form: 5 becomes [5] and 255 becomes
            // [0, -1].
            mTcpServer.sendMessage(new WifiMessage(uuid, BigInteger.valueOf(value).toByteArray()).toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendReconnect() {
        try {
            // -2 encodes as the single byte [-2], which is sent under the DISCONNECT UUID.
            mTcpServer.sendMessage(new WifiMessage(BigInteger.valueOf(-2L).toByteArray()).toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TcpServer getTcpServer() {
        return mTcpServer;
    }
}
