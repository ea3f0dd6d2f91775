package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Files the replacement backend makes on request: PNG images (covers, banners, comic pages,
 * avatars) and a short WAV tone for audio books. Colours come from the path, so the same URL gives
 * the same picture.
 */
final class Media {
    private Media() {
    }

    /** A PNG of the given size: a colour from the seed, a lighter band and a darker frame. */
    static byte[] png(int width, int height, String seed) {
        int h = seed.hashCode();
        int r = 60 + (h & 0x7f), g = 60 + ((h >> 8) & 0x7f), b = 60 + ((h >> 16) & 0x7f);
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            boolean band = y > height / 3 && y < height / 3 + Math.max(2, height / 8);
            for (int x = 0; x < width; x++) {
                boolean frame = x < 3 || y < 3 || x >= width - 3 || y >= height - 3;
                int k = frame ? -40 : band ? 70 : ((x / 16 + y / 16) % 2 == 0 ? 0 : 12);
                raw[p++] = (byte) clamp(r + k);
                raw[p++] = (byte) clamp(g + k);
                raw[p++] = (byte) clamp(b + k);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type: RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static final java.util.Map<Integer, Integer> EPISODE_BYTES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The bytes that a download of the episode fetches: its pages, its chapter text or its media file. */
    static int episodeBytes(Catalog.Episode e) {
        return EPISODE_BYTES.computeIfAbsent(e.id, id -> {
            int type = Catalog.title(e.titleId).type;
            if (type == Catalog.NOVEL) {
                // one text (the app doubles it for the simplified copy it fetches too)
                return Catalog.chapterText(e, false).getBytes(StandardCharsets.UTF_8).length;
            }
            if (type != Catalog.COMIC) {
                return wav(id).length;
            }
            int bytes = 0;
            for (int i = 1; i <= e.pictures; i++) {
                bytes += png(360, 500, "/images/page/" + id + "/" + i + ".png").length;
            }
            return bytes;
        });
    }

    /** Width and height for an image kind named in the path (/images/{kind}/...). */
    static int[] sizeFor(String kind) {
        switch (kind) {
            case "banner": return new int[]{375, 180};
            case "page": return new int[]{360, 500};
            case "avatar": return new int[]{96, 96};
            case "icon": return new int[]{48, 48};
            case "episode": return new int[]{160, 90};
            default: return new int[]{150, 200}; // covers
        }
    }

    /** One second of a 16-bit mono tone at 8 kHz, pitch from the seed. */
    static byte[] wav(int seed) {
        int rate = 8000, samples = rate;
        double freq = 330 + (seed % 7) * 40;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            le32(out, 36 + samples * 2);
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le32(out, 16);
            le16(out, 1); // PCM
            le16(out, 1); // mono
            le32(out, rate);
            le32(out, rate * 2);
            le16(out, 2);
            le16(out, 16);
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            le32(out, samples * 2);
            for (int i = 0; i < samples; i++) {
                le16(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 6000));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, (v >> 16) & 0xffff);
    }
}
