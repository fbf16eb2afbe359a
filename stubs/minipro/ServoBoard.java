package minipro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the "Mini Pro" servo board, the device at the other end of the app's Bluetooth
 * serial link; it is not the board's firmware. It reads what the app writes to Robolectric's
 * Bluetooth socket and answers per the board's serial protocol (../shared/jobs.md): "ST" -> "OK";
 * "ES" n(E|D); "SP" n pos; "SC" n pos (I|F) -> "OKSetPos", keeping the limit; "nI" / "nF" -> the
 * kept limit, or 65535 when none is kept. It also does the Android host's part of a discovery.
 */
public class ServoBoard implements Closeable {

    public static final String NAME = "Mini Pro";
    public static final String MAC = "00:06:66:4D:50:01";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NO_LIMIT = "65535";

    private final PipedInputStream fromApp;
    private final PipedOutputStream toApp;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final Map<String, String> limits = new HashMap<>();
    private final int[] positions = new int[8];
    private final boolean[] enabled = new boolean[8];
    private final Thread thread;

    /** Switches the board on: it listens on the socket that the app's RFCOMM connection gets. */
    public ServoBoard() throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "Mini Pro stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The Android host's part of a discovery that the app started: the board is found, then the discovery ends. */
    public void answerDiscovery(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, NAME));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** The next command the board read, its parts apart ("SP 0 49"); null after 5 s without one. */
    public String nextCommand() throws InterruptedException {
        return commands.poll(5, TimeUnit.SECONDS);
    }

    /** The position servo n was last sent to. */
    public int position(int servo) {
        return positions[servo];
    }

    public boolean isEnabled(int servo) {
        return enabled[servo];
    }

    /** Switches the board off. */
    @Override
    public void close() {
        thread.interrupt();
    }

    private void serve() {
        try {
            while (true) {
                String head = "" + read() + read();

                if (head.equals("ST")) {
                    answer(head, "OK");
                } else if (head.equals("ES")) {
                    String servo = readPart();
                    enabled[servo.charAt(0) - '0'] = servo.endsWith("E");
                    commands.add(head + " " + servo);
                } else if (head.equals("SP")) {
                    String servo = readPart();
                    String position = readPart();
                    positions[Integer.parseInt(servo)] = Integer.parseInt(position);
                    commands.add(head + " " + servo + " " + position);
                } else if (head.equals("SC")) {
                    String servo = readPart();
                    String position = readPart();
                    String limit = readPart();
                    limits.put(servo + limit, position);
                    answer(head + " " + servo + " " + position + " " + limit, "OKSetPos");
                } else if (head.matches("[0-7][IF]")) {
                    answer(head, limits.containsKey(head) ? limits.get(head) : NO_LIMIT);
                }
            }
        } catch (InterruptedException e) {
            // switched off
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void answer(String command, String answer) {
        try {
            toApp.write(answer.getBytes());
            toApp.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        commands.add(command);
    }

    /** A part that ends with a carriage return. */
    private String readPart() throws InterruptedException, IOException {
        StringBuilder part = new StringBuilder();
        for (char c = read(); c != '\r'; c = read()) {
            part.append(c);
        }
        return part.toString();
    }

    /** Polls: a blocking read would wake up late, as the app writes without a flush. */
    private char read() throws InterruptedException, IOException {
        while (fromApp.available() == 0) {
            Thread.sleep(5);
        }
        return (char) fromApp.read();
    }
}
