/*
 * Stand-in for the dashcam recorder, a device (not rebuilt here): it speaks what the app's code
 * asks of it (shared/recorder-protocol.md) on 127.0.0.1 and answers from its own state. UDP
 * discovery on 18889, one command per connection on TCP 8888, firmware bytes on TCP 18890 and
 * its recordings over HTTP on port 80. Its card is a folder it is given, with INF/, EVT/ and PRK/
 * under it (null: no card). It runs inside the test JVM (see src/test/netns), compiled with the
 * tests, not into the app. See README.md.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Recorder implements Closeable {
    public static final int DISCOVERY_PORT = 18889;
    public static final int COMMAND_PORT = 8888;
    public static final int FIRMWARE_PORT = 18890;
    public static final int HTTP_PORT = 80;

    static final int STX = 0x0F;
    static final int ETX = 0xF0;

    /** Folder codes as the app sends them: 1 INF, 2 EVT, 3 PRK. */
    static final String[] FOLDERS = {null, "INF", "EVT", "PRK"};
    private static final Pattern FIRMWARE_NAME = Pattern.compile(".*_fw_v([0-9.]+)$");

    private final InetAddress address;
    private final String ssid;
    private final String company = "E777";
    private final String model;
    private String firmwareVersion;
    private final int cameras;
    private final File card;

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> firmware = new LinkedHashMap<>();
    private final ArrayDeque<Upload> announced = new ArrayDeque<>();
    private final List<Upload> uploads = new ArrayList<>();

    private int liveChannel;
    private int recording = 1;
    private int formatState;
    private int errorState;
    private int pageSize = 1;
    private volatile int linkSpeed;

    private DatagramSocket discovery;
    private ServerSocket commands;
    private ServerSocket firmwareBytes;
    private HttpServer http;
    private final List<Thread> loops = new ArrayList<>();

    private static class Upload {
        final String name;
        final int size;
        byte[] data;
        boolean corrupt;

        Upload(String name, int size) {
            this.name = name;
            this.size = size;
        }
    }

    public Recorder(String ssid, String model, String firmwareVersion, int cameras, File card) {
        this.address = InetAddress.getLoopbackAddress();
        this.ssid = ssid;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.cameras = cameras;
        this.card = card;
        factorySettings();
    }

    private void factorySettings() {
        settings.clear();
        String[][] factory = {
                {"DRV_VIDEO_BITRATE", "3"}, {"PRK_VIDEO_BITRATE", "2"}, {"DRV_FPS", "3"}, {"PRK_FPS", "2"},
                {"DRV_SENSOR_SEN", "3"}, {"PRK_SENSOR_SEN", "3"}, {"MOT_SEN", "2"},
                {"SPK_VOLUME", "2"}, {"MIC_VOLUME", "2"}, {"VOICE_GUIDE", "1"},
                {"BBOX_TIME", new SimpleDateFormat("yyyy/MM/dd-HH/mm/ss").format(new Date())}, {"TIME_ZONE", "21"},
                {"PRK_RECORD", "1"}, {"VOLTAGE_LIMIT", "2"}, {"PRK_REC_TIME", "2"}, {"PRK_REC_TYPE", "1"},
                {"TIME_LAPS_REC", "0"}, {"WIFI_PASS", "12345678"}, {"WIFI_SSID", ssid},
                {"LDWS", "1"}, {"STOP_GO", "1"}, {"PIP_DIVISION", "1"}, {"FULL_SCREEN", "1"},
                {"SD_PARTITION", "1"}, {"LANGUAGE", "1"}};
        for (String[] kv : factory) settings.put(kv[0], kv[1]);
    }

    /** Binds its four ports on 127.0.0.1 and answers from then on. If a port is taken, the
     * ports already bound are closed again before the error is thrown. */
    public Recorder start() throws IOException {
        try {
            discovery = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
            commands = new ServerSocket(COMMAND_PORT, 50, address);
            firmwareBytes = new ServerSocket(FIRMWARE_PORT, 50, address);
            http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        } catch (IOException e) {
            close();
            throw e;
        }
        http.createContext("/", this::serveRecording);
        http.start();
        loops.add(thread("recorder-discovery", this::discoveryLoop));
        loops.add(thread("recorder-commands", () -> acceptLoop(commands, this::command)));
        loops.add(thread("recorder-firmware", () -> acceptLoop(firmwareBytes, this::firmwareFile)));
        return this;
    }

    /** Stops answering: every port closes, as when the recorder is switched off. Returns once
     * the loops that read the ports have ended, as a port is only free for the next start then. */
    @Override
    public void close() {
        try {
            if (discovery != null) discovery.close();
            if (commands != null) commands.close();
            if (firmwareBytes != null) firmwareBytes.close();
        } catch (IOException ignored) {
        }
        if (http != null) http.stop(0);
        try {
            for (Thread loop : loops) loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- what tests read off the recorder

    /** Every command it received on port 8888, in order, each listed once it has been answered. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized String setting(String key) {
        return settings.get(key);
    }

    public synchronized byte[] firmware(String name) {
        return firmware.get(name);
    }

    public synchronized String firmwareVersion() {
        return firmwareVersion;
    }

    public synchronized int liveChannel() {
        return liveChannel;
    }

    /** Bytes a second its Wi-Fi carries recordings at; 0 (the default): as fast as loopback. */
    public void linkSpeed(int bytesPerSecond) {
        linkSpeed = bytesPerSecond;
    }

    // ---- framing: STX, body length as 4 bytes little-endian, body, ETX

    static byte[] frame(String body) {
        byte[] text = body.getBytes(StandardCharsets.US_ASCII);
        byte[] packet = new byte[text.length + 6];
        packet[0] = (byte) STX;
        for (int i = 0; i < 4; i++) packet[1 + i] = (byte) (text.length >>> (8 * i));
        System.arraycopy(text, 0, packet, 5, text.length);
        packet[packet.length - 1] = (byte) ETX;
        return packet;
    }

    /** The body of the next packet in the stream, or null at its end; throws on a bad checksum. */
    static byte[] readPacket(DataInputStream in, boolean checksum) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != STX);
        int length = littleEndian(in);
        if (length < 0 || length > (1 << 20)) throw new IOException("bad length " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        if (checksum) {
            int sum = littleEndian(in);
            int expected = 0;
            for (byte x : body) expected += x;
            if (sum != expected) throw new IOException("bad checksum");
        }
        if (in.read() != ETX) throw new IOException("no ETX");
        return body;
    }

    private static int littleEndian(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= b << (8 * i);
        }
        return value;
    }

    // ---- UDP discovery

    private void discoveryLoop() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                byte[] body = readPacket(new DataInputStream(new java.io.ByteArrayInputStream(
                        packet.getData(), 0, packet.getLength())), false);
                if (body == null) continue;
                String request = new String(body, StandardCharsets.US_ASCII);
                String reply = request.startsWith("CMD_DISCOVER")
                        ? "CMD_DISCOVER,OK," + ssid : request.split(",")[0] + ",ERROR";
                byte[] out = frame(reply);
                discovery.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (discovery.isClosed()) return;
            }
        }
    }

    // ---- TCP

    private interface Connection {
        void handle(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Connection connection) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                thread("recorder-connection", () -> {
                    try (Socket s = socket) {
                        connection.handle(s);
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void command(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] body = readPacket(in, false);
        if (body == null) return;
        String request = new String(body, StandardCharsets.US_ASCII);
        String reply = answer(request);
        received.add(request);
        OutputStream out = socket.getOutputStream();
        out.write(frame(reply));
        out.flush();
    }

    synchronized String answer(String request) {
        String[] f = request.split(",");
        String name = f[0];
        switch (name) {
            case "GET_BBOX_SYS_INFO":
                return name + ",OK,COMPANY:" + company + ",MODEL:" + model + ",FW_VER:" + firmwareVersion
                        + ",STRM_PT:RTSP,CAM_NO:" + cameras + ",SD_NO:1";
            case "GET_BBOX_OP_INFO":
                return name + ",OK,DRV_MODE:" + (liveChannel > 0 ? 1 : 0) + ",REC_STATE:" + recording
                        + ",GPS_STATE:0,FORMAT_STATE:" + formatState
                        + ",TIME:" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                        + ",ERR_STATE:" + errorState;
            case "CMD_START_RTSP_LIVE": {
                int channel = f.length > 1 ? parse(f[1]) : 0;
                if (channel < 1 || channel > cameras) return name + ",ERROR";
                liveChannel = channel;
                return name + ",OK";
            }
            case "CMD_STOP_LIVE":
                liveChannel = 0;
                return name + ",OK";
            case "CMD_STOP_RECORD":
                recording = 0;
                return name + ",OK";
            case "CMD_START_RECORD":
                recording = 1;
                return name + ",OK";
            case "GET_BBOX_FILE_PAGE_COUNT": {
                String folder = folder(f);
                if (folder == null || f.length < 4 || parse(f[3]) < 1) return name + ",ERROR";
                pageSize = parse(f[3]);
                int count = recordings(folder).size();
                return name + ",OK,/" + folder + "," + ((count + pageSize - 1) / pageSize);
            }
            case "GET_BBOX_FILE_PAGE_LIST": {
                String folder = folder(f);
                if (folder == null || f.length < 4) return name + ",ERROR";
                List<String> all = recordings(folder);
                int from = Math.min(all.size(), Math.max(0, parse(f[3])) * pageSize);
                StringBuilder reply = new StringBuilder(name + ",OK,/" + folder);
                for (String n : all.subList(from, Math.min(all.size(), from + pageSize))) reply.append(',').append(n);
                return reply.toString();
            }
            case "GET_BBOX_SETTING_INFO": {
                StringBuilder reply = new StringBuilder(name + ",OK");
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    reply.append(',').append(e.getKey()).append(':').append(e.getValue());
                }
                return reply.toString();
            }
            case "SET_BBOX_SETTING_INFO":
                for (int i = 1; i < f.length; i++) store(f[i]);
                return name + ",OK";
            case "CMD_BBOX_SETTING":
                for (int i = 1; i < f.length; i++) applySetting(f[i]);
                return name + ",OK";
            case "CMD_UPLOAD_FW": {
                if (f.length < 3 || parse(f[2]) < 0) return name + ",ERROR";
                Upload upload = new Upload(f[1], parse(f[2]));
                announced.add(upload);
                uploads.add(upload);
                errorState = 0;
                return name + ",OK";
            }
            case "CMD_UPDATE_FW":
                return update();
            case "CMD_RESET_SYSTEM":
                liveChannel = 0;
                recording = 1;
                return name + ",OK";
            default:
                return name + ",ERROR";
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String folder(String[] f) {
        int code = f.length > 1 ? parse(f[1]) : -1;
        return code >= 1 && code < FOLDERS.length ? FOLDERS[code] : null;
    }

    /** The recordings in one folder of the card, newest first (names begin with date and time). */
    private List<String> recordings(String folder) {
        List<String> names = new ArrayList<>();
        File[] files = card == null ? null : new File(card, folder).listFiles();
        if (files != null) {
            for (File file : files) if (file.isFile()) names.add(file.getName());
        }
        names.sort(Collections.reverseOrder());
        return names;
    }

    private void store(String keyValue) {
        int colon = keyValue.indexOf(':');
        if (colon > 0) settings.put(keyValue.substring(0, colon), keyValue.substring(colon + 1));
    }

    private void applySetting(String item) {
        int colon = item.indexOf(':');
        String key = colon < 0 ? item : item.substring(0, colon);
        String value = colon < 0 ? "" : item.substring(colon + 1);
        switch (key) {
            case "SET_TIME":
                settings.put("BBOX_TIME", value);
                break;
            case "SET_INITIALIZE":
                factorySettings();
                break;
            case "SD_FORMAT":
                format();
                break;
            default:
                settings.put(key, value);
        }
    }

    /** FORMAT_STATE goes 1 while the card's recordings are erased, then 2; 3 with no card. */
    private void format() {
        if (card == null) {
            formatState = 3;
            return;
        }
        formatState = 1;
        thread("recorder-format", () -> {
            boolean erased = true;
            for (int i = 1; i < FOLDERS.length; i++) {
                File[] files = new File(card, FOLDERS[i]).listFiles();
                if (files == null) continue;
                for (File file : files) erased &= file.delete();
            }
            synchronized (Recorder.this) {
                formatState = erased ? 2 : 3;
            }
        });
    }

    // ---- firmware

    /** One connection a file: the next announced upload, in checksummed packets. */
    private void firmwareFile(Socket socket) throws IOException {
        Upload upload;
        synchronized (this) {
            upload = announced.poll();
        }
        if (upload == null) return;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean corrupt = false;
        while (data.size() < upload.size) {
            try {
                byte[] chunk = readPacket(in, true);
                if (chunk == null) break; // the connection ended before the whole file
                data.write(chunk);
            } catch (IOException e) {
                corrupt = true; // a bad checksum or a broken packet
                break;
            }
        }
        synchronized (this) {
            upload.data = data.toByteArray();
            upload.corrupt = corrupt || upload.data.length != upload.size;
            if (upload.corrupt) {
                errorState = 3;
            } else {
                firmware.put(upload.name, upload.data);
            }
            notifyAll();
        }
    }

    private String update() {
        long end = System.currentTimeMillis() + 3000;
        boolean whole = !uploads.isEmpty();
        String version = null;
        for (Upload upload : uploads) {
            while (upload.data == null && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            whole &= upload.data != null && !upload.corrupt;
            Matcher m = FIRMWARE_NAME.matcher(upload.name);
            if (m.matches()) version = m.group(1);
        }
        uploads.clear();
        announced.clear();
        if (!whole || version == null) {
            errorState = 3;
            return "CMD_UPDATE_FW,ERROR";
        }
        firmwareVersion = version;
        errorState = 0;
        return "CMD_UPDATE_FW,OK";
    }

    // ---- HTTP: the card's recordings at /<folder>/<name>, GET and POST alike

    private void serveRecording(HttpExchange exchange) throws IOException {
        try (HttpExchange x = exchange) {
            InputStream body = x.getRequestBody();
            while (body.read() >= 0) {
                // drain the form body a GET with setDoOutput(true) sends as a POST
            }
            File file = card == null ? null : new File(card, x.getRequestURI().getPath()).getCanonicalFile();
            boolean inside = file != null && Arrays.asList(FOLDERS).contains(file.getParentFile().getName())
                    && file.getParentFile().getParentFile().equals(card.getCanonicalFile());
            if (!inside || !file.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", "video/mp4");
            x.sendResponseHeaders(200, file.length());
            try (OutputStream out = x.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (linkSpeed > 0) pause(1000L * n / linkSpeed);
                }
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
