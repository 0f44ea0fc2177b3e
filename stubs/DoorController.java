package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the door controller, and nothing more: it lets the app run here without the
 * device. It listens on 127.0.0.1, reads one request frame per connection, checks its checksum and
 * answers with one reply frame: code at byte 4, payload from byte 7, checksum at length - 3.
 * Its state lives in memory; what a write command stores, the matching read returns.
 * Run it alone with: java stubs/DoorController.java PORT
 */
public final class DoorController implements Runnable {
    public static final int CHART_SAMPLES = 20;

    public byte[] name = "DoorUnit-001".getBytes(StandardCharsets.UTF_8);
    /** DeviceStatus: block A, block C, seven settings, output and input flags, program, alarm, trailer. */
    public byte[] deviceStatus = {10, 30, 70, 90, 40, 80, 30, 20, 90, 70, 30, 10, 5, 40, 80, 30, 20,
            20, 35, 50, 60, 15, 25, 1, 0b101, 0b1010, 3, 4, 0};
    public byte[] motor = ints(12, 1200);
    /** DoorStatus: open, mode, locked, flags, then timeout and count. */
    public byte[] door = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) 1).put((byte) 40).put((byte) 0).put((byte) 1).putInt(600).putInt(0).array();
    /** DeviceHeader: kind, revision, then start, end, size, checksum. */
    public byte[] reopen = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 5).putShort((short) 7).putInt(1).putInt(30).putInt(20).putInt(15).array();
    /** StatusReport: 5 alarms, 5 durations, 3 counts, 2 unused, energy, run flag, uptime. */
    public byte[] report = ints(4, 150, 0, 0, 0, 125, 3600, 0, 0, 0, 1500, 320, 12, 0, 0, 36000, 1, 4215);
    public int encoder = 1234;
    /** Every request taken, as its command code followed by its payload. */
    public final List<byte[]> received = new ArrayList<>();

    private final ServerSocket server;
    private int sample;

    public DoorController(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "door-controller");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        server.close();
    }

    /** The last request taken with this command code, or null. */
    public synchronized byte[] last(int code) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i)[0] == (byte) code) {
                return received.get(i);
            }
        }
        return null;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[100];
                int length = in.read(buffer);
                if (length >= 10) {
                    byte[] frame = Arrays.copyOf(buffer, length);
                    if (checksum(frame, length - 3) == frame[length - 3]) {
                        socket.getOutputStream().write(answer(frame[4], Arrays.copyOfRange(frame, 7, length - 3)));
                    }
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized byte[] answer(byte code, byte[] payload) {
        byte[] request = new byte[payload.length + 1];
        request[0] = code;
        System.arraycopy(payload, 0, request, 1, payload.length);
        received.add(request);
        switch (code) {
            case 0x01: return frame(0xC7, name);
            case 0x02: case 0x03: case 0x04: case 0x05: return frame(0xC9, deviceStatus);
            case 0x06: return frame(0xD0, ints(encoder));
            case 0x07: case 0x08: return frame(0xC5, motor);
            case 0x09: case 0x0A: return frame(0xD1, door);
            case 0x0B: return frame(0xD7, reopen);
            case 0x0C: return frame(0xC0, report);
            case 0x0D: return frame(0xD6, nextSample());
            case 0x10: case 0x11: case 0x12: case 0x13: deviceStatus = payload; break;
            case 0x14: case 0x15: motor = payload; break;
            case 0x16: case 0x17: door = payload; break;
            case 0x18: reopen = payload; break;
            case 0x28: sample = 0; break;
            default: break;
        }
        return frame(0xC2, new byte[]{0});
    }

    /**
     * One point of a door movement over an 800 mm stroke: the reference speed follows the stored
     * profile (block A: points A and C in percent of the stroke, speeds V1, VH and V2 in percent of
     * 800 mm/s), the real speed lags it by a tenth and the current follows the real speed.
     */
    private byte[] nextSample() {
        if (sample >= CHART_SAMPLES) {
            return new byte[]{0};
        }
        int percent = 100 * sample / (CHART_SAMPLES - 1);
        int speed = percent < deviceStatus[0] ? deviceStatus[4] : percent < deviceStatus[2] ? deviceStatus[5] : deviceStatus[6];
        int reference = speed * 8;
        int real = reference * 9 / 10;
        sample++;
        return ByteBuffer.allocate(9).put((byte) 1).putShort((short) (percent * 8)).putShort((short) reference)
                .putShort((short) real).putShort((short) (500 + real * 5)).array();
    }

    private static byte[] frame(int code, byte[] payload) {
        byte[] frame = new byte[payload.length + 10];
        frame[0] = 0x02;
        frame[1] = 0x56;
        frame[2] = 0x44;
        frame[4] = (byte) code;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        frame[frame.length - 3] = checksum(frame, frame.length - 3);
        frame[frame.length - 2] = 0x0D;
        frame[frame.length - 1] = 0x0A;
        return frame;
    }

    /** The inverted sum of the bytes before end, as the app computes it. */
    private static byte checksum(byte[] bytes, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += bytes[i];
        }
        return (byte) ~sum;
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    public static void main(String[] args) throws IOException {
        DoorController controller = new DoorController(Integer.parseInt(args[0]));
        System.out.println("Door controller stand-in listening on 127.0.0.1:" + controller.port());
        controller.run();
    }
}
