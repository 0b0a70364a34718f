/*
 * Keeps a serial (RFCOMM) link to one remote Bluetooth device. The link runs on a background
 * thread that pings the device, sends queued text commands and passes each received
 * newline-terminated line to a Handler. connect() first tears down any earlier link, then creates
 * the socket by reflection on channel 1 and starts the worker. The worker opens the socket and
 * then loops until stopped: it writes "." at most every 2000 ms, sends the pending command if it
 * is fresh, and reads any available bytes. queueCommand() and the worker share pendingCommand and
 * lastInputTime under the instance lock. An ImageView blinks while connecting, shows steady once
 * connected and is hidden by disconnect(); all view changes are posted to App.mainActivity's UI
 * thread.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;

import java.io.IOException;
import java.lang.reflect.Method;

public class BluetoothConnection {

    private String address = "";
    private boolean socketReady = false;
    /**
     * lastPingTime of 0 means no ping has been sent yet, so the first loop round pings at once.
     * lastInputTime is when pendingCommand was queued; the worker uses it for the 2000 ms expiry
     * and to see whether a newer command arrived.
     */
    private long lastPingTime = 0, lastInputTime;
    /**
     * buffer holds the bytes of the line being received and bufferLength counts how many are
     * filled. Both are reset by startReaderThread, and bufferLength is also reset after each
     * newline.
     */
    private byte[] buffer;
    private volatile boolean stopRequested;
    private Thread worker;
    private int bufferLength;
    /**
     * connect() sets this true before the socket exists, and it is cleared by disconnect() or a
     * failed setup; queueCommand ignores commands while it is false.
     */
    public boolean connected = false;
    private Handler handler = null;
    private ImageView indicator;
    private Animation blinkAnimation;
    /**
     * "" means nothing is queued. Only the newest command is kept, so a second queueCommand before
     * the worker sends overwrites the first.
     */
    private String pendingCommand = "";
    private BluetoothSocket socket = null;
    private BluetoothAdapter adapter;

    public BluetoothConnection(Activity activity, ImageView indicator) {
        this.indicator = indicator;
        this.blinkAnimation = Utils.animationBlinking(800);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void setIndicatorVisibility(final int visibility) {
        Activity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    indicator.clearAnimation();
                    blinkAnimation.cancel();
                    indicator.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Runs on the worker thread and calls socket.connect() up to five times, stopping at the first
     * success. The indicator blinks from the start; only a success switches it to steady. After
     * five failures socketReady stays false and the blinking continues.
     */
    private void connectSocket() {
        if (socket == null || !adapter.isEnabled())
            return;
        startBlinking(View.VISIBLE);
        socketReady = false;
        int i = 0;
        while (i < 5 && !socketReady) {
            try {
                socket.connect();
                socketReady = true;
            } catch (Exception e) {
            }
            i++;
        }

        if (socketReady)
            setIndicatorVisibility(View.VISIBLE);
    }

    /**
     * Sends the string's bytes in the platform default charset. With no socket or with the adapter
     * off it returns without throwing, which the ping step treats as a successful write.
     */
    private void writeCommand(String command) throws IOException {
        if (socket == null || !adapter.isEnabled())
            return;
        socket.getOutputStream().write(command.getBytes());
    }

    private void startBlinking(final int visibility) {
        Activity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    blinkAnimation.start();
                    indicator.startAnimation(blinkAnimation);
                    indicator.setVisibility(visibility);
                }
            });
        }
    }

    public void connect(String address) {

        // null is returned if Bluetooth is not supported on the device
        if (adapter == null)
            return;
        // if Bluetooth is OFF just return
        if (!adapter.isEnabled())
            return;
        // Repeat calls for the address already connected are ignored; the address comparison
        // ignores case.
        if (connected && this.address.equalsIgnoreCase(address))
            return;

        this.address = address;
        BluetoothDevice device = adapter.getRemoteDevice(address);

        try {
            // Stops the previous worker, closes the previous socket and hides the indicator before
            // the fields are replaced.
            disconnect();
            connected = true;
            // createRfcommSocket(int) is looked up by reflection and called with channel 1. Any
            // failure, including a missing method, ends in the catch and clears connected.
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            socket = (BluetoothSocket) m.invoke(device, 1);
            // The socket is not yet connected here; the worker's connectSocket() does that, so
            // connect() returns without waiting on the radio.
            startReaderThread();
        } catch (Exception e) {
            connected = false;
        }

    }

    /**
     * Safe to call before any connect(): the worker and socket are null-checked, and exceptions
     * from close are swallowed.
     */
    public void disconnect() {
        connected = false;
        setIndicatorVisibility(View.GONE);
        try {
            // Makes the worker leave its loop, also once a new worker has reset the flag. Errors
            // from close are ignored.
            stopRequested = true;
            if (worker != null)
                worker.interrupt();
            if (socket != null)
                socket.close();
        } catch (Exception e) {
        }
    }

    void startReaderThread() {
        // Cleared before the new worker starts, otherwise a stop set by the preceding disconnect()
        // would end it at once. The fresh buffer drops any partial line left from the previous
        // link.
        stopRequested = false;
        bufferLength = 0;
        buffer = new byte[1024];
        worker = new Thread(new Runnable() {
            public void run() {
                connectSocket();
                while (!Thread.currentThread().isInterrupted() && !stopRequested) {
                    // Pings when more than 2000 ms have passed; with the last ping at 10000 ms,
                    // the next one goes at 12001 ms or later. A failed write triggers a new round
                    // of connect attempts.
                    if (lastPingTime == 0 || (System.currentTimeMillis() - lastPingTime) > 2000) {
                        lastPingTime = System.currentTimeMillis();
                        try {
                            writeCommand(".");
                            socketReady = true;
                        } catch (Exception e) {
                            connectSocket();
                        }
                    }

                    // Until a ping or connect succeeds, the loop returns straight to the ping
                    // check without sending or reading.
                    if (!socketReady)
                        continue;
                    if (!pendingCommand.equalsIgnoreCase("")) {
                        // A command older than 2000 ms is dropped unsent; one queued at 5000 ms
                        // and checked at 7100 ms is discarded.
                        if ((System.currentTimeMillis() - lastInputTime) > 2000)
                            pendingCommand = "";
                        else
                            try {
                                String command;
                                long queuedAt;
                                // The command and its queue time are copied together under the
                                // lock, so the later check compares the time of the command that
                                // was actually sent.
                                synchronized (BluetoothConnection.this) {
                                    command = pendingCommand;
                                    queuedAt = lastInputTime;
                                }
                                writeCommand(command);
                                // A command queued meanwhile stays for the next round.
                                synchronized (BluetoothConnection.this) {
                                    if (lastInputTime == queuedAt)
                                        pendingCommand = "";
                                }
                            } catch (Exception e) {
                            }
                    }

                    try {

                        // READ FROM SOCKET
                        if (socket != null) {
                            // Reads only as many bytes as available() reports, so the read does
                            // not wait for more data.
                            int bytesAvailable = socket.getInputStream().available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                socket.getInputStream().read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // On '\n' the buffered bytes become a US-ASCII string without
                                    // the newline, and it is sent as message what=1. A preceding
                                    // '\r', if any, stays in the string.
                                    if (b == '\n') {
                                        byte[] encodedBytes = new byte[bufferLength];
                                        System.arraycopy(buffer, 0, encodedBytes, 0, encodedBytes.length);
                                        String recvMessage = new String(encodedBytes, "US-ASCII");
                                        bufferLength = 0;
                                        if (handler != null)
                                            handler.sendMessage(handler.obtainMessage(1, recvMessage));
                                    } else if (bufferLength < buffer.length) {
                                        buffer[bufferLength++] = b;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Shares the instance lock with the worker's synchronized blocks. Commands queued while not
     * connected are dropped.
     */
    public synchronized void queueCommand(String command) {
        if (connected) {
            lastInputTime = System.currentTimeMillis();
            pendingCommand = command;
        }
    }

    /**
     * While the handler is null, received lines are parsed and then discarded.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
