/*
 * Sends one command frame to the device over TCP on a background thread and turns the outcome into
 * app state. doInBackground connects, writes the first frame's bytes, reads one reply and records
 * a status code. onPostExecute then runs on the main thread: it sets AppState's connection flag,
 * passes a successful reply to FrameDispatcher and hands the result text to the callback.
 */
package net.zenvotra.visualdoors;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.zenvotra.visualdoors.protocol.CommandFrame;
import net.zenvotra.visualdoors.protocol.FrameDispatcher;

public final class SocketTask extends AsyncTask<CommandFrame, String, String> {
    private final ResultCallback callback;
    private final String ip;
    // 0 = ok, 1 = not connected, 2 = timeout, 3 = I/O error
    private int status;
    private byte[] response;

    private final int port;
    private final int timeoutMs;

    @Override
    protected String doInBackground(CommandFrame... frames) {
        try (Socket socket = new Socket()) {
            SocketAddress address = new InetSocketAddress(ip,port);
            // If the connect takes longer than 2000 ms, it raises SocketTimeoutException (status
            // 2). Other connect failures, such as a refused port, reach the IOException handler
            // (status 3).
            socket.connect(address, timeoutMs);
            if (socket.isConnected()) {
                socket.setKeepAlive(true);
                // A read waits at most 1000 ms. A silent device raises SocketTimeoutException,
                // giving status 2.
                socket.setSoTimeout(1000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Only the first frame is sent; any further frames passed to execute are ignored.
                final byte[] byteArray = frames[0].toBytes();
                String frameOut = "send >> " + AppState.toHexString(byteArray);
                System.out.println(frameOut);
                out.write(byteArray, 0, byteArray.length);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] b = new byte[100];
                // A single read of up to 100 bytes, so a longer or split reply keeps only what the
                // first read returned. A device that hangs up without replying is an I/O error.
                int len = in.read(b);
                if (len > 0) {
                    response = Arrays.copyOfRange(b,0, len) ;
                } else {
                    throw new EOFException();
                }
                return "OK";
            }

            status = 1;
            return "Socket Disconnected!";

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            status = 2;
            return e.toString();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            status = 3;
            return ioException.toString();
        }
    }

    @Override
    protected void onPostExecute(String message) {
        // Status stays 0 only on the path that stored a reply, so response is non-null here.
        if(status==0) {
            AppState.setConnected(true);
            FrameDispatcher.INSTANCE.dispatch(response);
        } else {
            AppState.setConnected(false);
        }

        if (callback != null) {
            // Receives "OK" on success, or the exception's text on failure.
            callback.onResult(message);
        }

    }

    @Override
    protected void onProgressUpdate(String... message) {
    }

    /**
     * Endpoint (the system properties visualdoors.host and visualdoors.port, else 192.168.2.1:8000)
     * and timeouts are fixed per instance. status starts at 0, and only error paths
     * change it.
     */
    public SocketTask(ResultCallback callback) {
        ip = System.getProperty("visualdoors.host", "192.168.2.1");
        port = Integer.getInteger("visualdoors.port", 8000);
        timeoutMs = 2000;
        response = null;
        status = 0;
        this.callback = callback;
    }

}
