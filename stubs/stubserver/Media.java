// Part of the stand-in back end (see StubServer): the streams the app plays, the poster CDN and the
// TTS audio.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Every stream is the same two-second 160x90 H.264 clip under data/media: media/hls/vod.m3u8 for
 * VOD, media/dash/manifest.mpd where the data names DASH, and media/live/{channel}.m3u8, a live
 * playlist made at request time that slides one segment every two seconds. Posters are not files:
 * any posters/NAME.png is drawn in a colour taken from its name (_h: 16:9, _v: 2:3, logo: 16:9 small).
 */
final class Media {

    private static final int SEGMENT_MS = 2000;
    private static final int LIVE_WINDOW = 3;
    private static final int SAMPLE_RATE = 22050;

    private final Path root;
    private final Catalog catalog;
    private final Map<String, byte[]> posters = new ConcurrentHashMap<>();

    Media(Path root, Catalog catalog) {
        this.root = root.toAbsolutePath().normalize();
        this.catalog = catalog;
    }

    Reply route(Req r, String path) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return Reply.error(r, 405, "GET only");
        }
        if (path.startsWith("posters/")) {
            String name = path.substring("posters/".length());
            if (!name.endsWith(".png") || name.contains("/")) {
                return Reply.error(r, 404, "No poster " + name);
            }
            return Reply.bytes("image/png", posters.computeIfAbsent(name, Media::poster));
        }
        String live = Catalog.tail(path, "media/live/");
        if (live != null && live.endsWith(".m3u8")) {
            String channel = live.substring(0, live.length() - ".m3u8".length());
            if (!catalog.hasChannel(channel)) {
                return Reply.error(r, 404, "No channel " + channel);
            }
            return Reply.text("application/vnd.apple.mpegurl", livePlaylist(System.currentTimeMillis()));
        }
        Path file = root.resolve(path.substring("media/".length())).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Reply.error(r, 404, "No media " + path);
        }
        return Reply.bytes(type(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String type(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        } else if (name.endsWith(".mpd")) {
            return "application/dash+xml";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".m4s")) {
            return "video/iso.segment";
        }
        return "application/octet-stream";
    }

    /**
     * The last LIVE_WINDOW two-second segments up to now, numbered by time since the epoch. The clip
     * repeats, so each segment starts a discontinuity.
     */
    static String livePlaylist(long now) {
        long first = now / SEGMENT_MS - LIVE_WINDOW + 1;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
            .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
            .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + LIVE_WINDOW; n++) {
            if (n > first) {
                m3u8.append("#EXT-X-DISCONTINUITY\n");
            }
            m3u8.append("#EXTINF:2.000,\n../hls/seg0.ts?n=").append(n).append('\n');
        }
        return m3u8.toString();
    }

    private static byte[] poster(String name) {
        int width = 160;
        int height = 160;
        if (name.contains("_v")) {
            width = 180;
            height = 270;
        } else if (name.contains("_h") || name.contains("logo")) {
            width = name.contains("logo") ? 160 : 320;
            height = width * 9 / 16;
        }
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int top = Color.HSBtoRGB(hue, 0.55f, 0.85f);
        int bottom = Color.HSBtoRGB(hue, 0.65f, 0.45f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, y < height * 3 / 4 ? top : bottom);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Speech stand-in: 16-bit mono PCM at 22050 Hz, 70 ms per character, so the length follows the
     * text. Letters and digits hum at a pitch of their own; spaces and punctuation are silent.
     */
    static byte[] wav(String text) {
        int perChar = SAMPLE_RATE * 70 / 1000;
        int samples = perChar * Math.max(1, Math.min(text.length(), 900));
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes())
            .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            int index = i / perChar;
            char c = index < text.length() ? text.charAt(index) : ' ';
            double value = 0;
            if (Character.isLetterOrDigit(c)) {
                double pitch = 160 + (Character.toLowerCase(c) % 32) * 6;
                double fade = Math.sin(Math.PI * (i % perChar) / perChar);
                value = 6000 * fade * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE);
            }
            data.putShort((short) value);
        }
        return data.array();
    }
}
