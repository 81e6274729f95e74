package com.seldalio.corsabluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs two threads per connect(): one connects, reads and reconnects, and one drains the send
 * queue. Both loop only while keepRunning is set and no later connect() has replaced them.
 */
public class Bluetooth {
    /**
     * Standard Serial Port Profile UUID, used for RFCOMM serial links.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Time to wait before retrying for a BT connection
    // if it couldn't be established, but should still be tried
    private static final int DELAY_BEFORE_RETRY = 2000;

    // Time to wait after we've lost the BT connection,
    // before we'll attempt a connection.
    private static final int DELAY_BEFORE_RECONNECT = 10000;

    /**
     * Volatile because the reader thread, the writer thread and the caller's thread all read and
     * replace these fields.
     */
    private volatile BluetoothAdapter btAdapter = null;
    private volatile BluetoothSocket btSocket = null;
    private volatile InputStream inputStream = null;
    private volatile OutputStream outputStream = null;

    private volatile boolean keepRunning = false;
    // The threads of the latest connect(). A thread that a later connect() replaced ends its loop.
    private volatile Thread connectThread = null, writeThread = null;
    private volatile boolean isConnected = false;
    private ICorsaPluginCallback iCorsaPluginCallback = null;

    /**
     * Unbounded, so offer() never blocks or rejects a message.
     */
    private final LinkedBlockingQueue<MessageToSend> messageQueue = new LinkedBlockingQueue<>();

    Context context;

    /**
     * A null or empty message writes nothing, but its delay still runs. disconnect() uses a null
     * message to wake the writer thread.
     */
    static private class MessageToSend {
        public final byte[] message;
        public final int delayAfterMsecs;
        MessageToSend(byte[] message, int delayAfterMsecs) {
            this.message = message;
            this.delayAfterMsecs = delayAfterMsecs;
        }
    }

    public Bluetooth(Context pContext, ICorsaPluginCallback iCorsaPluginCallback) {
        context = pContext;
        enableBluetoothAdapter();
        this.iCorsaPluginCallback = iCorsaPluginCallback;

    }

    /**
     *  Starts the threads that connect to a device and exchange data with it. Returns immediately.
     *
     * @param deviceNameStartsWith
     * @param box
     * @return always false
     */
    public boolean connect( final String deviceNameStartsWith, final IBluetoothBox box) {
        // Without an adapter, no threads start and nothing is reported to the callback.
        if (btAdapter != null) {

            Log.d("connect*******", "Send connect event.");
            LOG.NORMAL(this)
                    .add("Send connect event.")
                    .end();
            keepRunning = true;

            // Drops messages left from an earlier session so they are not written to the new
            // connection.
            messageQueue.clear();
            // initiate a continuous tries to do bluetooth connections and
            // a subsequent data flow
            // in a thread.
            connectThread = new ThreadEx((new Runnable() {
                @Override
                public void run() {
                    connectAndRead(deviceNameStartsWith, box);
                }
            }));
            connectThread.start();

            // initiate a mechniams to dequeueAndWrite all messages in a queue
            writeThread = new ThreadEx((new Runnable() {
                @Override
                public void run() {
                    dequeueAndWrite();
                }
            }));
            writeThread.start();

        }

        return false;
    }

    public String disconnect() {
        LOG.NORMAL(this)
                .add("Disconnect bluetooth connection.")
                .end();

        // Order matters. Clearing keepRunning first makes both loops exit once unblocked. The null
        // message wakes the writer from poll(). Closing the streams unblocks the reader's read().
        keepRunning = false;
        // put a "stop-message" (empty message) in the queue, to get the writing thread going again
        sendMessage(null, 0);
        // A connect() right after this clears that message, so the interrupt ends the writer too.
        if (writeThread != null) writeThread.interrupt();
        internalDisconnect();
        iCorsaPluginCallback.onDisconnect("Disconnect");

        return " Thread Stoped";
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Send a data-command to the connected device. The sending will not commence before
     * there is no other  message that currently in-subject in-progress.
     *
     * @param data not null nor empty to send a message
     * @param delayAfterSendingMsecs time to delay before the next message can be sent. Can be zero if no pause is desired.
     */
    public void sendMessage(byte[] data, int delayAfterSendingMsecs) {
        // Never blocks. A null array is accepted and is skipped by the writer.
        messageQueue.offer(new MessageToSend(data, delayAfterSendingMsecs));
    }

    /**
     * This method connect to certain deviceNameStartsWith and  reads data from that device,
     * reconnecting while keepRunning is set
     *
     * @param deviceNameStartsWith the prefix of the device name to connect to
     * @param box  assume to be not-null
     */
    public void connectAndRead(String deviceNameStartsWith, IBluetoothBox box) {
        while (keepRunning && Thread.currentThread() == connectThread) {
            if (!isConnected) {
                // attempt a new connection if it couldn't be established last time around
                isConnected = initiateConnection(deviceNameStartsWith, box);
            }

            // Reaching here means readAndForward has returned, so the link ended or failed.
            if (isConnected) {
                readAndForward(box);

                internalDisconnect();

                // The references are cleared so write() drops messages until the next connection
                // instead of writing to closed streams.
                isConnected = false;
                btSocket = null;
                inputStream = null;
                outputStream = null;

                // wait before attempting a reconnect
                ThreadEx.delay(DELAY_BEFORE_RECONNECT);
            }
            else {
                // delay few milliseconds before an attempted reconnect if
                // the connection couldn't be established the last time around.
                ThreadEx.delay(DELAY_BEFORE_RETRY);
            }
        }
    }

    /**
     * Dequeue all the new outgoing message and write into outputstream
     *
     */

    private void dequeueAndWrite() {
        while (keepRunning && Thread.currentThread() == writeThread) {
            try {
                // With a Long.MAX_VALUE timeout this waits until a message arrives. A null result
                // is still handled.
                MessageToSend messageToSend = messageQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                if (messageToSend != null) {
                    if (messageToSend.message != null && messageToSend.message.length > 0) {
                        write(messageToSend.message);
                    }

                    // The pause holds back the next queued message, e.g. a delay of 500 gives at
                    // least half a second between writes.
                    ThreadEx.delay(messageToSend.delayAfterMsecs);
                }
            } catch (InterruptedException e) {
                // interrupted while waiting - shut this thread down
                throw new ThreadEx.ShutdownException();
            }
        }
    }

    /**
     * Close the streams and the socket, if they are open
     */
    synchronized private void internalDisconnect() {
        if (inputStream != null) {
            try {

                Log.d("****internalDisconnect", "Kill Read.");
                LOG.NORMAL(this)
                        .add("Kill Read.")
                        .end();

                inputStream.close(); // unblocks a pending inputStream.read()
            } catch (Exception e) {
                Log.d("***internalDisconnect", e.getMessage());
                LOG.NORMAL(this)
                        .add("Failed to close inputstream:")
                        .add(e.getMessage())
                        .end();
            }
        }

        if (outputStream != null) {
            try {
                Log.d("***outputStream", "Close outputstream.");
                LOG.NORMAL(this)
                        .format("Close outputstream.");
                outputStream.close();
            } catch (Exception e) {
                Log.d("***outputStream", "e.getMessage()");
                LOG.NORMAL(this)
                        .add("Failed to close outputstream:")
                        .add(e.getMessage())
                        .end();
            }
        }

        if (btSocket != null) {
            try {
                Log.d("**btSocket", "Close socket.");
                LOG.NORMAL(this)
                        .format("Close socket.");
                btSocket.close(); // unblocks a pending inputStream.read()
            } catch (Exception e) {
                Log.d("****btSocket", e.getMessage());
                LOG.NORMAL(this)
                        .add("Failed to close socket:")
                        .add(e.getMessage())
                        .end();
            }
        }
    }


    /**
     * Read bytes coming from an input stream, and forward them to an BluetoothBox.
     * @param box receives every byte read
     */
    private void readAndForward(IBluetoothBox box) {
        // Reads one byte at a time. Each byte goes to the plugin callback as a decimal string and
        // to the box as an int, e.g. byte 0x41 gives "65" and 65. Values are 0 to 255. End of
        // stream or any exception, including the stream closed by disconnect, ends the loop.
        try
        {
            String newData;
            while(true) {
                int value = inputStream.read();     // read next byte
                if (value == -1) {
                    // end of stream: the connection is gone
                    break;
                }
                newData= String.valueOf(value);
                Log.d("****readAndForward", newData);

                iCorsaPluginCallback.onHired(newData);
                box.onRx(value);
            }
        }
        catch (Exception e) {
            isConnected = false;
            Log.d("***btSocket", e.getMessage());
            LOG.NORMAL(this)
                    .add("Bluetooth error while reading:")
                    .add(e.getMessage())
                    .end();
        }
    }

    /**
     * Writes all outgoing message to outStream
     *
     * @param msg
     */
    private void write(byte[] msg) {
        // Before a connection is made, or after one is lost, outputStream is null and the message
        // is dropped.
        OutputStream out = outputStream;
        if (out != null) {
            try {
                out.write(msg);
            }
            catch (IOException e) {
                Log.d("***write", e.getMessage());
                LOG.NORMAL(this)
                        .add("Failed to write:")
                        .add(e.getMessage())
                        .end();

                // if write fails, disconnect and attempt a reconnect
                isConnected = false;
                internalDisconnect();
            }
        }
    }



    /**
     * Enable bluetooth adaprtor and make connectivity state
     *
     */
    protected void enableBluetoothAdapter() {
        LOG.NORMAL(this)
                .add("Enable Bluetooth Adapter.")
                .end();
        btAdapter = HardwareStatus.getBluetoothAdapter(context);
        if (btAdapter == null) {
            Log.d("***enableBluetoothAdapt", "Failed to get a Bluetooth Adapter");
            LOG.DANGER(this)
                    .add("Failed to get a Bluetooth Adapter")
                    .end();
        }
        else  if (!btAdapter.isEnabled()) {
            LOG.NORMAL(this)
                    .add("Bluetooth was not enabled.")
                    .end();

            btAdapter.enable();
        }
    }


    /**
     * Find a paired device whose name starts with the given prefix
     *
     * @param deviceNameStartsWith the prefix of the device name that should be matched
     * @return the BluetoothDevice, if found, or null if not found
     */
    protected BluetoothDevice findDevice(final String deviceNameStartsWith) {
        BluetoothDevice result = null;
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // iterate through all devices
        for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
            BluetoothDevice pairedDevice = iterator.next();

            String deviceName = pairedDevice.getName();
            if (deviceName != null && deviceName.startsWith(deviceNameStartsWith)) {
                String addr = pairedDevice.getAddress();
                Log.d("*****connect", "Send connect event.");


                result = HardwareStatus.getBluetoothAdapter(context).getRemoteDevice(addr);
                break;
            }
        }

        return result;
    }

    /**
     * Create a usable input stream for the connected socket
     *
     * @param sock The connected bluetooth socket
     * @return should usually not be null, if there is a problem inputStream is null
     */
    protected  InputStream getInputStream(final BluetoothSocket sock) {
        InputStream result = null;

        try {
            result = sock.getInputStream();
            Objects.requireNonNull(result, "******getInputStream: inputStream not available");

            Log.d( "******getInputStream", result.toString());
        }
        catch (IOException e) {
            Log.d("*****getInputStream", e.getMessage());
            LOG.DANGER(this)
                    .add("Inputstream creation exception:")
                    .add(e.getMessage())
                    .end();
        }

        return result;
    }

    /**
     * Create a usable output stream for the connected socket
     *
     * @param sock The connected bluetooth socket
     * @return should usually not be null, if there is a problem, outputStream i  null
     */
    protected OutputStream getOutputStream(final BluetoothSocket sock) {
        OutputStream result = null;
        try {
            result = sock.getOutputStream();
            Objects.requireNonNull(result, "*****getOutputStream: outputStream not available");

            Log.d( "*******getOutputStream", result.toString());
        }
        catch (IOException e) {
            Log.d( "*****getOutputStream","Outputstream creation exception:");
            LOG.DANGER(this)
                    .add("Outputstream creation exception:")
                    .add(e.getMessage())
                    .end();
        }

        return result;
    }
    /**
     * Create and initiate connection to a device on the BT interface if it is on,
     * and will save references to the needed data (inputStream etc) so that the
     * reading and writing threads can use the connection.
     *
     * @param deviceNameStartsWith the start of BT device name
     * @param box notified on a successful connection, may be null
     * @return true if a connection have been established.
     */
    synchronized
    protected boolean initiateConnection(String deviceNameStartsWith, IBluetoothBox box) {
        boolean result = false;

        Log.d("initiateConnection", "Initiate conection, BT adaptor state");
        if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Log.d( "*****initiateConnection", "Finding Device.");
            LOG.NORMAL(this)
                    .add("Find Device.")
                    .end();

            BluetoothDevice dev = findDevice(deviceNameStartsWith);
            if (dev != null) {
                Log.d("****devicedetetected", "Device Found. Now Connecting and Reading bytes");


                btSocket = createSocket(dev);
                if (btSocket != null) {
                    if (performConnect(btSocket)) {
                        outputStream = getOutputStream(btSocket);
                        inputStream = getInputStream(btSocket);
                        try {
                            Objects.requireNonNull(outputStream, "*******connectionresult: outputStream not available");
                            Log.d( "*******connectionresult",String.valueOf(outputStream));

                            Objects.requireNonNull(inputStream, "*******connectionresult: inputStream not available");
                            Log.d( "*******connectionresult", String.valueOf(inputStream));
                        }
                        catch (NullPointerException e) {
                            // The check below then fails, and the socket is closed for a new try.
                            Log.d( "*******connectionresult", e.getMessage());
                        }
                        if (outputStream != null && inputStream != null) {

                            HardwareStatus.setPairedBluetoothDevice(dev);


                            if (box != null) {
                                box.onConnect();

                            }
                            result = true;
                        }
                    }

                }
            }
        }
        // Closes a socket that was created but not connected, or whose streams could not be
        // obtained.
        if (!result) {
            internalDisconnect();
        }

        return result;
    }

    /**
     * Attempt a connection to the socket
     * @param sock 	- The socket to use for connection
     * @return true if a connection could be established.
     */
    protected boolean performConnect(BluetoothSocket sock) {
        boolean result = false;
        try {
            sock.connect();

            result = true;
            Log.d( "******performConnect", "Socket connected.");
            iCorsaPluginCallback.onConnect("connected");

            LOG.NORMAL(this)
                    .add("Socket connected.")
                    .end();
        }
        catch (IOException e) {
            Log.d("******performConnect", e.getMessage());
            iCorsaPluginCallback.onConnectionError(e.getMessage());
            LOG.DANGER(this)
                    .add("Connect creation exception:")
                    .add(e.getMessage())
                    .end();
        }

        return result;
    }

    /**
     *Creates a socket to be using to connect later. Should not block.
     * @param dev - the bluetooth device to connect to
     * @return the socket, or null if it could not be created
     */
    protected BluetoothSocket createSocket( BluetoothDevice dev) {
        BluetoothSocket result = null;

        try {
            Objects.requireNonNull(dev, "*****BluetoothSocket: dev not available");
            result = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            Log.d("*****BluetoothSocket", String.valueOf(result));
        }
        catch (IOException e) {
            Log.d( "******BluetoothSocket", "Socket creation exception:" );
            LOG.DANGER(this)
                    .add("Socket creation exception:")
                    .add(e.getMessage())
                    .end();
        }

        return result;
    }

    /**
     * Blocks until end of stream. It concatenates decimal byte values with no separator, so bytes
     * 1,23 and 12,3 both give "123".
     */
    public String   getData (InputStream inputStream) throws IOException {
        String newData ="";
         int ch = inputStream.read();
        while( ch != -1) {
             newData += ch;
             ch = inputStream.read();
         }

         return newData ;

     }

}
