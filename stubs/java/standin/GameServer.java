// Stand-in for the game's server and its other hosts (login/lobby server, map files, server list,
// media files), written for local runs. The app reaches it through the JVM proxy setting
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so every request arrives with an absolute URI.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Plain HTTP/1.1 over a loopback socket, one exchange per connection. POST bodies go to GameState;
 * GET/HEAD serve the level file, the server list and the media files built at start.
 */
public final class GameServer {

    /** Files under /media/, built in code. */
    static final Map<String, byte[]> MEDIA = new LinkedHashMap<>();
    /** Files under /maps/. */
    static final Map<String, byte[]> MAPS = new HashMap<>();
    /** System property: while set to n, a map GET without Range sends n bytes and then resets the connection. */
    static final String CUT = "standin.cut";
    /** System property: the next n map GETs answer 503. */
    static final String BUSY = "standin.busy";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        System.setProperty("java.awt.headless", "true");
        MEDIA.put("tune.mid", midi());
        MEDIA.put("beep.wav", wav(880, 400));
        MEDIA.put("bell.wav", wav(1320, 250));
        MEDIA.put("sunset.png", png(64, 64, new Color(0xf0a040), new Color(0x603080)));
        MEDIA.put("sea.png", png(64, 64, new Color(0x40a0f0), new Color(0x104060)));
        MEDIA.put("river.3gp", new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 2, 0, '3', 'g', 'p', '4'});
        MEDIA.put("pong.jad", ("MIDlet-Name: Pong\nMIDlet-Version: 1.0\nMIDlet-Vendor: stand-in\n"
                + "MIDlet-Jar-URL: pong.jar\nMIDlet-Jar-Size: 0\n").getBytes(StandardCharsets.US_ASCII));
        MAPS.put("london.cit", Level.build());
        GameState state = new GameState();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("stand-in game server on 127.0.0.1:" + port + " (london.cit " + MAPS.get("london.cit").length + " bytes)");
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> serve(socket, state));
            t.setDaemon(true);
            t.start();
        }
    }

    /** Counts down the BUSY property; true while it was above 0. */
    private static synchronized boolean busy() {
        int n = Integer.getInteger(BUSY, 0);
        System.setProperty(BUSY, String.valueOf(Math.max(0, n - 1)));
        return n > 0;
    }

    static synchronized void log(String line) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + line);
    }

    private static void serve(Socket socket, GameState state) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) {
                    headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
            }
            String method = request[0], target = request[1], host = headers.getOrDefault("host", "");
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = slash < 0 ? target.substring(7) : target.substring(7, slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            byte[] body = readBody(in, headers);
            if (method.equals("POST")) {
                byte[] reply = state.handle(body);
                respond(out, 200, "OK", "application/octet-stream", reply, null, false);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                get(socket, out, method, host, path, target, headers.get("range"));
            } else {
                log(method + " " + host + target + " -> 405");
                respond(out, 405, "Method Not Allowed", "text/plain", "no\n".getBytes(), null, false);
            }
            out.flush();
        } catch (IOException e) {
            log("connection error: " + e);
        }
    }

    private static void get(Socket socket, OutputStream out, String method, String host, String path, String target,
                            String range) throws IOException {
        byte[] file = null;
        String type = "application/octet-stream";
        if (host.startsWith("serverlist.example") || path.equalsIgnoreCase("/Serverlst.aspx")) {
            file = ("London 1;server.example:8080/game;300\nLondon 2;server.example:8080/game;300\n")
                    .getBytes(StandardCharsets.US_ASCII);
            type = "text/plain";
        } else if (path.startsWith("/maps/")) {
            file = MAPS.get(path.substring(6));
        } else if (path.startsWith("/media/")) {
            file = MEDIA.get(path.substring(7));
            type = GameState.mimeOf(path.substring(7));
        }
        String what = method + " http://" + host + target + (range != null ? " Range: " + range : "");
        if (file == null) {
            log(what + " -> 404");
            respond(out, 404, "Not Found", "text/plain", "not found\n".getBytes(), null, method.equals("HEAD"));
            return;
        }
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0].trim());
            int to = r.length > 1 && !r[1].isBlank() ? Math.min(Integer.parseInt(r[1].trim()), file.length - 1)
                    : file.length - 1;
            if (from >= file.length || from > to) {
                log(what + " -> 416");
                respond(out, 416, "Range Not Satisfiable", type, new byte[0], "bytes */" + file.length,
                        method.equals("HEAD"));
                return;
            }
            log(what + " -> 206 (" + (to + 1 - from) + " of " + file.length + " bytes)");
            respond(out, 206, "Partial Content", type, Arrays.copyOfRange(file, from, to + 1),
                    "bytes " + from + "-" + to + "/" + file.length, method.equals("HEAD"));
            return;
        }
        if (path.startsWith("/maps/") && busy()) {
            log(what + " -> 503 (-D" + BUSY + ")");
            respond(out, 503, "Service Unavailable", "text/plain", "busy\n".getBytes(), null, method.equals("HEAD"));
            return;
        }
        int cut = Integer.getInteger(CUT, -1);
        if (cut >= 0 && cut < file.length && path.startsWith("/maps/") && method.equals("GET")) {
            // A broken-off download: the first bytes, a pause, then a reset instead of the rest.
            log(what + " -> 200, broken off after " + cut + " of " + file.length + " bytes (-D" + CUT + ")");
            respond(out, 200, "OK", type, file, null, true);
            out.write(file, 0, cut);
            out.flush();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            socket.setSoLinger(true, 0);
            return;
        }
        log(what + " -> 200 (" + file.length + " bytes)");
        respond(out, 200, "OK", type, file, null, method.equals("HEAD"));
    }

    private static void respond(OutputStream out, int code, String reason, String type, byte[] body,
                                String contentRange, boolean head) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(body.length).append("\r\n")
                .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (contentRange != null) {
            h.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(n));
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    /** A small PNG: a vertical gradient with a light dot in the middle. */
    static byte[] png(int w, int h, Color top, Color bottom) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < h; y++) {
            float t = y / (float) Math.max(1, h - 1);
            g.setColor(new Color((int) (top.getRed() * (1 - t) + bottom.getRed() * t),
                    (int) (top.getGreen() * (1 - t) + bottom.getGreen() * t),
                    (int) (top.getBlue() * (1 - t) + bottom.getBlue() * t)));
            g.drawLine(0, y, w - 1, y);
        }
        g.setColor(new Color(0xf0f0e0));
        g.fillOval(w / 2 - w / 6, h / 2 - h / 6, w / 3, h / 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** A format-0 MIDI file playing a short scale on a piano. */
    static byte[] midi() {
        int[] notes = {60, 62, 64, 65, 67, 69, 71, 72};
        ByteBuffer b = ByteBuffer.allocate(22 + notes.length * 8 + 4);
        b.put("MThd".getBytes()).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 96)
                .put("MTrk".getBytes()).putInt(notes.length * 8 + 4);
        for (int note : notes) {
            b.put(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0});
        }
        return b.put(new byte[] {0, (byte) 0xff, 0x2f, 0}).array();
    }

    /** An 8 kHz 8-bit mono WAV with a sine tone. */
    static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return b.array();
    }

    /**
     * The level file in LevelLoader's format: header, spawn/link block, one map block, brushes and
     * sprites. Strings are a length byte and ASCII; everything else is big-endian.
     */
    static final class Level {
        static final int W = 10, H = 8, TILE = 24;
        /**
         * Spawns on map 0: id, name, x, y. The park comes first in cell order, so the options menu's
         * "Go to" lists its links.
         */
        static final Object[][] SPAWNS = {
            {1, "Park", 1, 1}, {2, "Pong", 3, 2}, {3, "Game", 3, 4}, {4, "Quiz hall", 5, 2}, {5, "IQuiz", 5, 4},
            {6, "Media shop", 7, 2}, {7, "MediaLoader", 7, 4}, {8, "Music corner", 9, 2}, {9, "MediaPlayer", 9, 4},
            {10, "Bridge", 1, 6}};
        /**
         * Links between spawn ids (used both ways). A place with one link acts on it (Pong, Quiz hall,
         * Media shop, Music corner: their attraction; Bridge: a jump to the park); the park and the
         * attractions have several and offer a "Go to" list.
         */
        static final int[][] LINKS = {{2, 3}, {4, 5}, {6, 7}, {8, 9}, {1, 3}, {1, 5}, {1, 7}, {1, 9}, {1, 10}};

        static byte[] build() {
            try {
                GameState.Msg props = new GameState.Msg().b(SPAWNS.length);
                for (Object[] s : SPAWNS) {
                    props.b((Integer) s[0]).b(0).str((String) s[1]).b((Integer) s[2]).b((Integer) s[3]);
                }
                props.b(LINKS.length);
                for (int[] l : LINKS) {
                    props.b(l[0]).b(l[1]);
                }
                // One map block: id, name, markers (y negated), size, cells, one layer of brushes.
                GameState.Msg block = new GameState.Msg().i(0).str("london").i(2).s(0).s(0).s(W * TILE).s(-H * TILE)
                        .i(W).i(H).i(W * H);
                GameState.Msg layer = new GameState.Msg().i(1).i(W * H);
                for (int x = 0; x < W; x++) {
                    for (int y = 0; y < H; y++) {
                        block.s(x).s(y);
                    }
                }
                // MapView draws a layer's elements in reverse file order and each avatar before the
                // first element below its row, so the brushes go bottom row first.
                for (int y = H - 1; y >= 0; y--) {
                    for (int x = W - 1; x >= 0; x--) {
                        layer.s(x * TILE).s(y * TILE).s(isSpawn(x, y) ? 2 : 1);
                    }
                }
                block.bytes(layer.bytes());
                GameState.Msg regions = new GameState.Msg().b(1).i(4 + block.size()).bytes(block.bytes());
                // Brush 1 (grass) uses sprite 0 and brush 2 (spawn spot) sprite 1: six shorts, a byte, the sprite index.
                // The two ints after the id are the point a sprite's position is taken from (SpriteGroup
                // offsetX/Y): 0, 0 puts the tile at its element's position.
                GameState.Msg brushes = new GameState.Msg().s(2);
                for (int id = 1; id <= 2; id++) {
                    brushes.i(4 + 1 + 4 + 4 + 1 + 15).b(id).i(0).i(0).b(1).s(0).s(0).s(TILE).s(TILE).s(0).s(0)
                            .b(0).s(id - 1);
                }
                byte[] grass = png(TILE, TILE, new Color(0x70b050), new Color(0x508030));
                byte[] spot = png(TILE, TILE, new Color(0xd0c080), new Color(0xa08040));
                GameState.Msg sprites = new GameState.Msg().s(2).str("lgrass").s(grass.length).bytes(grass)
                        .str("lspot").s(spot.length).bytes(spot);
                int propsOff = 1 + "london".length() + 6 + 16, regionsOff = propsOff + props.size();
                int brushesOff = regionsOff + regions.size(), spritesOff = brushesOff + brushes.size();
                return new GameState.Msg().str("london").s(1).s(W).s(H).i(spritesOff).i(brushesOff).i(propsOff)
                        .i(regionsOff).bytes(props.bytes()).bytes(regions.bytes()).bytes(brushes.bytes())
                        .bytes(sprites.bytes()).bytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static boolean isSpawn(int x, int y) {
            return Arrays.stream(SPAWNS).anyMatch(s -> (Integer) s[2] == x && (Integer) s[3] == y);
        }
    }
}
