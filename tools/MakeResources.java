import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources under src/main/resources: blank art, the fighters' image packs (.tep),
 * the sprite data (.tes, the format that albezo.Part reads) and /actSetting.bin (the format that
 * albezo.FightCanvas.loadData reads). Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";
    /**
     * Sheet n holds CODES[6n] to CODES[6n + 5]. fighterSheet and actSetting both index this way,
     * so the order and the count of 24 must stay.
     */
    static final String[] CODES = {"XX01", "XX02", "XX04", "XX05", "XX07", "XX11", "XX12", "XX13", "XX14", "XX16", "XX17",
            "XX18", "XX19", "XX20", "XX21", "XX22", "XX23", "XX24", "XX25", "XX26", "XX27", "XX28", "XX29", "XX32"};
    // FightCanvas.getFrameIndex: the frames of each attack that can hit, per character
    static final String[] RANGE_CODES = {"XX01", "XX02", "XX04", "XX05", "XX07", "XX11", "XX12", "XX13"};
    static final int[][][] RANGES = {
            {{6, 8}, {6, 8}, {12, 12}, {1, 14}, {2, 2}, {1, 3}, {0, 8}, {2, 3}},
            {{5, 9}, {2, 5}, {7, 7}, {1, 12}, {3, 3}, {2, 4}, {0, 8}, {2, 3}},
            {{5, 5}, {4, 4}, {1, 14}, {2, 19}, {2, 6}, {2, 8}, {0, 8}, {3, 11}},
            {{6, 6}, {0, 11}, {7, 7}, {2, 15}, {1, 1}, {2, 4}, {0, 11}, {2, 2}}};
    // sheet file names (FightCanvas tables) and image packs with the offsets that ImageLoader.loadFrames skips to
    static final String[] SHEETS = {"wukong", "wufan", "fulisa", "geluo"};
    static final String[] PACKS = {"wukong", "wufan", "frisa", "gero"};
    /**
     * Each row gives where the four sheet entries start. Each gap must hold the 4-byte length, the
     * PNG and at least 20 bytes of tEXt chunk.
     */
    static final int[][] PACK_OFFSETS = {{0, 3155, 9517, 19503}, {0, 3162, 11168, 16201}, {0, 1951, 6825, 13428}, {0, 3859, 10438, 18130}};
    // the colours that ImageLoader.loadFrames replaces for the second fighter of a mirror match
    static final int[][] COLOURS = {
            {6235139, 6234372, 6234371, 10172678, 10172422, 9115655, 12404748, 14176268, 14174224, 15885855, 16157231,
                    16157232, 16162384, 16222514, 16156723, 16156722, 16290122, 15445561},
            {1909297, 2896714, 4213874, 5333137}, {7997354, 10096596, 14319871}, {1972759, 3025188, 4669240, 5327427}};

    public static void main(String[] args) throws IOException {
        String[] art = {"splash0", "splash1", "china", "title", "ui", "actors", "mask1", "cancel", "confirm", "shadow"};
        for (String name : art) {
            write(name + ".png", png(16, 16, null));
        }
        write("spark.png", png(16, 16, null));
        write("start.png", png(96, 32, null));
        for (String name : new String[]{"effects", "wufaneff", "frieff", "geroeff"}) {
            write(name + ".png", png(24, 16, null));
            // effects: animations 0-9, four frames each; box 0 is the hit box
            short[] frame = {0, 0, 24, 16, -12, -8, -12, -8, 24, 16};
            // Each animation copies the bounds and adds four zero frame indices, so it shows frame
            // 0 four times.
            write(name + ".tes", tes(new short[][]{frame}, animations(10, 4, new short[]{-12, -8, 24, 16})));
        }
        write("spark.tes", tes(new short[][]{{0, 0, 16, 16, -8, -8}}, animations(3, 3, new short[]{-8, -8, 16, 16})));
        // round intros 0-2, 3 unused, results 4 and 5
        write("start.tes", tes(new short[][]{{0, 0, 96, 32, -48, -16}}, animations(6, 10, new short[]{-48, -16, 96, 32})));
        for (int kind = 0; kind < 4; kind++) {
            writePack(kind);
            for (int sheet = 0; sheet < 4; sheet++) {
                write(SHEETS[kind] + "0" + (sheet + 1) + ".tes", fighterSheet(kind, sheet));
            }
        }
        // There are five entries. The last has no next offset, so it is written without padding.
        writePack(new int[]{0, 688, 1477, 2290, 3069},
                new byte[][]{png(24, 24, null), png(24, 24, null), png(24, 24, null), png(24, 24, null), png(80, 24, null)}, "bui.tep");
        write("actSetting.bin", actSetting());
    }

    // A fighter sheet holds six codes, each facing both ways (flag true = A, facing left; false = B, facing right).
    // Frame 0: body box; frame 1: body and a hit box to the left; frame 2: body and a hit box to the right.
    static byte[] fighterSheet(int kind, int sheet) throws IOException {
        // The four shorts after the first six form box 0. hit appends a second box at indices 10
        // to 13.
        short[] body = {0, 0, 40, 64, -20, -64, -15, -60, 30, 60};
        short[][] frames = {body, hit(body, -45), hit(body, 15)};
        List<short[]> anims = new ArrayList<>();
        for (int code = sheet * 6; code < sheet * 6 + 6; code++) {
            int[] range = range(kind, CODES[code]);
            // A coded attack gets range[1] + 2 frames, which leaves one frame after the last
            // active one. For example, XX01 for kind 0 has range {6, 8}, so it gets 10 frames.
            int count = range != null ? range[1] + 2 : CODES[code].equals("XX14") ? 6 : 4;
            // Facing 1 puts frame 1 (hit box left) on the active frames, and facing 2 puts frame 2
            // (hit box right). This order matches the even and odd slots in actSetting.
            for (int facing = 1; facing <= 2; facing++) {
                short[] anim = {-20, -64, 40, 64};
                anim = java.util.Arrays.copyOf(anim, 4 + count);
                for (int f = 0; f < count; f++) {
                    anim[4 + f] = (short) (range != null && f >= range[0] && f <= range[1] ? facing : 0);
                }
                anims.add(anim);
            }
        }
        return tes(frames, anims.toArray(new short[0][]));
    }

    static short[] hit(short[] body, int x) {
        short[] frame = java.util.Arrays.copyOf(body, body.length + 4);
        frame[10] = (short) x;
        frame[11] = -50;
        frame[12] = 30;
        frame[13] = 20;
        return frame;
    }

    static int[] range(int kind, String code) {
        for (int i = 0; i < RANGE_CODES.length; i++) {
            if (RANGE_CODES[i].equals(code)) {
                return RANGES[kind][i];
            }
        }
        return null;
    }

    static short[][] animations(int count, int frames, short[] bounds) {
        short[][] anims = new short[count][];
        for (int i = 0; i < count; i++) {
            anims[i] = java.util.Arrays.copyOf(bounds, 4 + frames);
        }
        return anims;
    }

    static byte[] tes(short[][] frames, short[][] anims) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a leading false flag, then the frame table, then the animation table. Each
        // table is a short count followed by rows, each row a short length and its shorts.
        out.writeBoolean(false);
        for (short[][] rows : new short[][][]{frames, anims}) {
            out.writeShort(rows.length);
            for (short[] row : rows) {
                out.writeShort(row.length);
                for (short value : row) {
                    out.writeShort(value);
                }
            }
        }
        return bytes.toByteArray();
    }

    // Four sheets filled with the character's first replaceable colour; the palette holds all of them
    static void writePack(int kind) throws IOException {
        byte[] sheet = png(40, 64, COLOURS[kind]);
        writePack(PACK_OFFSETS[kind], new byte[][]{sheet, sheet, sheet, sheet}, PACKS[kind] + ".tep");
    }

    // Each entry: a 4-byte big-endian length and the PNG; the entries lie back to back, each PNG padded with a
    // tEXt chunk so that the next entry starts at its offset (loadFrames skips only over the entries it has read)
    static void writePack(int[] offsets, byte[][] entries, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < entries.length; i++) {
            // Entry i is padded to the gap to the next offset, less its own length int. For the
            // first wukong sheet that is 3155 - 0 - 4 = 3151 bytes.
            byte[] entry = i + 1 < offsets.length ? padded(entries[i], offsets[i + 1] - offsets[i] - 4) : entries[i];
            out.writeInt(entry.length);
            out.write(entry);
        }
        write(name, bytes.toByteArray());
    }

    static byte[] padded(byte[] png, int size) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write("tEXtComment\0".getBytes("ISO-8859-1"));
        // 20 bytes go to the chunk's type and keyword (12), its length (4) and its CRC (4), so
        // size must be at least png.length + 20.
        byte[] filler = new byte[size - png.length - 20];
        java.util.Arrays.fill(filler, (byte) ' ');
        chunk.write(filler);
        byte[] body = chunk.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The chunk goes in before the last 12 bytes, the IEND chunk, which must stay last.
        out.write(png, 0, png.length - 12);
        // The length counts the data only, without the 4-byte type, while the CRC covers both type
        // and data.
        out.writeInt(body.length - 4);
        out.write(body);
        out.writeInt((int) crc.getValue());
        out.write(png, png.length - 12, 12);
        return bytes.toByteArray();
    }

    // An indexed PNG: filled with colours[0], or fully transparent when colours is null
    static byte[] png(int width, int height, int[] colours) throws IOException {
        int[] palette = colours != null ? colours : new int[]{0};
        int size = Math.max(2, palette.length);
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        // Every pixel is index 0. With colours that index is colours[0]; without them, index 0 is
        // the transparent one.
        IndexColorModel model = colours != null ? new IndexColorModel(8, size, r, g, b) : new IndexColorModel(8, size, r, g, b, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] actSetting() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // There are four kinds, each with four sheets of 12 slots. Slot s names CODES[sheet * 6 +
        // s / 2] and is true on even slots; for example, sheet 1 slot 5 is XX14, false.
        out.writeInt(4);
        for (int kind = 0; kind < 4; kind++) {
            out.writeInt(4);
            for (int sheet = 0; sheet < 4; sheet++) {
                out.writeInt(sheet);
                out.writeInt(12);
                for (int slot = 0; slot < 12; slot++) {
                    out.writeInt(slot);
                    out.writeUTF(CODES[sheet * 6 + slot / 2]);
                    out.writeBoolean(slot % 2 == 0);
                }
            }
        }
        // The computer's replies, keyed by the player's code, for distances [0, 40), [40, 90) and [90, 1000)
        String[] keys = {"XX26", "XX16", "XX27", "XX17", "XX21", "XX11", "XX13", "XX05", "XX12", "XX14", "XX01", "XX02", "XX04", "XX07", "XX22"};
        int[] bounds = {0, 40, 90, 1000};
        String[][] replies = {{"XX11", "XX05", "XX13", "XX12", "XX21", "XX22", "XX26"},
                {"XX16", "XX07", "XX14", "XX17", "XX26"},
                {"XX16", "XX07", "XX01", "XX02", "XX04", "XX26"}};
        int[][] weights = {{4, 3, 3, 2, 1, 1, 1}, {5, 2, 1, 2, 1}, {6, 2, 1, 1, 1, 1}};
        out.writeInt(keys.length * 3);
        out.writeInt(1);
        for (String key : keys) {
            for (int band = 0; band < 3; band++) {
                out.writeUTF(key);
                // The upper bound is written first, then the lower one: band 1 writes 90, then 40.
                out.writeInt(bounds[band + 1]);
                out.writeInt(bounds[band]);
                out.writeInt(replies[band].length);
                for (int i = 0; i < replies[band].length; i++) {
                    out.writeUTF(replies[band][i]);
                    // The weights in each band add up to 15, 11 and 12.
                    out.writeInt(weights[band][i]);
                }
            }
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Paths are relative to the working directory, and the directory must already exist.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
