/*
 * Loads character sprite frames and icons from packed resource files, where each image is stored
 * as a four-byte big-endian length followed by its image bytes. For sprite frames, fromBytes finds
 * the PNG palette chunk, replacePaletteColor rewrites chosen palette entries in the raw bytes, and
 * getImage refreshes that chunk's checksum and decodes again only when an edit was made.
 * loadFrames reads four frames per character in sequence from one stream, skipping ahead to fixed
 * offsets between them. loadIcon and loadResourceImage open a fresh stream for each single image.
 * Failures are caught, printed and returned as null.
 */
package albezo;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One instance wraps one PNG byte array plus its decoded image; instances are only built by
 * fromBytes inside loadFrames, and callers use the static loaders.
 */
public final class ImageLoader {
    /**
     * Decoded form of data, replaced by getImage after palette edits.
     */
    private Image image;
    /**
     * The whole PNG, edited in place by replacePaletteColor.
     */
    private byte[] data;
    /**
     * Index of the first palette byte, just past the chunk's length and type fields.
     */
    private int paletteStart;
    /**
     * Index of the four-byte CRC field that follows the palette data.
     */
    private int checksumOffset;
    /**
     * Number of three-byte RGB entries; a trailing partial entry is dropped by the integer
     * division.
     */
    private int colorCount;
    /**
     * Set when a palette byte has changed since the image was last decoded.
     */
    private boolean dirty;

    private static ImageLoader fromBytes(byte[] bytes) {
        ImageLoader loader = new ImageLoader();

        loader.data = bytes;
        // Skips the eight-byte PNG signature. The loop has no bound, so bytes without a PLTE chunk
        // end in an index exception, which loadFrames catches.
        int offset = 8;
        // Walk the PNG chunks until the "PLTE" chunk is found
        while (true) {
            int chunkId0 = loader.data[offset + 4] & 0xff;
            int chunkId1 = loader.data[offset + 5] & 0xff;
            int chunkId2 = loader.data[offset + 6] & 0xff;
            int chunkId3 = loader.data[offset + 7] & 0xff;

            if (chunkId0 == 80 && chunkId1 == 76 && chunkId2 == 84 && chunkId3 == 69) {
                break;
            }

            // Advances past the length field, the data, the type field and the CRC; for example a
            // 13-byte IHDR chunk at offset 8 moves offset to 8 + 4 + 13 + 8 = 33.
            offset += 4 + loader.readBigEndianInt(offset) + 8;
        }

        // For example a 48-byte palette gives 16 colors, paletteStart = offset + 8 and
        // checksumOffset = paletteStart + 48.
        int paletteLength = loader.readBigEndianInt(offset);
        loader.colorCount = paletteLength / 3;
        loader.paletteStart = offset + 8;
        loader.checksumOffset = loader.paletteStart + paletteLength;
        // Decoded right away so getImage can return it as is when no recoloring matched.
        loader.image = Image.createImage(loader.data, 0, loader.data.length);

        return loader;
    }

    private Image getImage() {
        if (this.dirty) {
            ImageLoader loader = this;
            System.gc();

            // The checksum spans the chunk type plus the palette bytes, the span a PNG CRC covers,
            // and is written big-endian into the CRC field so the decoder accepts the edited
            // chunk. The System.gc calls around this step ask the VM to free memory before and
            // after allocating the new image.
            int checksum = Checksum.compute(loader.data, loader.paletteStart - 4, loader.colorCount * 3 + 4);
            loader.data[loader.checksumOffset] = (byte) (checksum >> 24);
            loader.data[loader.checksumOffset + 1] = (byte) (checksum >> 16);
            loader.data[loader.checksumOffset + 2] = (byte) (checksum >> 8);
            loader.data[loader.checksumOffset + 3] = (byte) checksum;

            // A fresh decode is needed because the Image holds no link to data; palette edits only
            // show after this.
            loader.image = Image.createImage(loader.data, 0, loader.data.length);
            loader.dirty = false;
            System.gc();
        }
        return this.image;
    }

    /**
     * Colors are 0xRRGGBB ints and higher bits are ignored; 0x102030 matches bytes 0x10, 0x20,
     * 0x30. Both sides compare as signed bytes, so channel values above 127 still match. Only the
     * first matching entry changes, and no match leaves the loader not dirty.
     */
    private void replacePaletteColor(int oldColor, int newColor) {
        byte r = (byte) (oldColor >> 16);
        byte g = (byte) (oldColor >> 8);
        byte b = (byte) oldColor;

        int offset = this.paletteStart;
        for (int i = 0; i < this.colorCount; i++) {
            if (r == this.data[offset] && g == this.data[offset + 1] && b == this.data[offset + 2]) {
                this.data[offset] = (byte) (newColor >> 16);
                this.data[offset + 1] = (byte) (newColor >> 8);
                this.data[offset + 2] = (byte) newColor;
                this.dirty = true;
                return;
            }
            offset += 3;
        }
    }

    /**
     * For example bytes 00 00 01 0D give 269.
     */
    private int readBigEndianInt(int offset) {
        return (this.data[offset] & 0xff) << 24 | (this.data[offset + 1] & 0xff) << 16 | (this.data[offset + 2] & 0xff) << 8 | this.data[offset + 3] & 0xff;
    }

    /**
     * offset counts from the start of the resource, since each call opens a new stream. The method
     * reads the four-byte length there, then that many bytes. Any exception, including a missing
     * resource, returns null.
     */
    private static Image loadResourceImage(String resource, int offset) {
        byte[] data;
        try {
            System.gc();
            // The String's class serves only to reach getResourceAsStream; the leading slash makes
            // the name absolute.
            InputStream stream = resource.getClass().getResourceAsStream(resource);

            stream.skip(offset);
            int length = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
            data = new byte[length];

            stream.read(data, 0, data.length);
            stream.close();
            System.gc();
        } catch (Exception e) {
            System.gc();
            e.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * characterIndex 0 to 3 selects one of four resources, each holding four length-prefixed PNG
     * frames read in order. recolor applies a fixed palette mapping for that character to every
     * frame. Any exception returns null, including an index outside 0 to 3, where stream stays
     * null and the close call throws.
     */
    public static Image[] loadFrames(int characterIndex, boolean recolor) {
        System.gc();
        int position = 0;
        Image[] frames = null;
        InputStream stream = null;
        try {
            switch (characterIndex) {
                case 0: {
                    stream = "/wukong.tep".getClass().getResourceAsStream("/wukong.tep");
                    frames = new Image[4];
                    // Frames fill from the last slot down, so the first frame in the file lands at
                    // index 3 and the last at index 0.
                    int frame = frames.length - 1;
                    int phase = 0;
                    while (frame >= 0) {
                        // position counts the bytes consumed so far, so skipping the target minus
                        // position lands on an absolute offset; phase 0 reads at offset 0.
                        // Example: if the first frame is 3000 bytes, position is 3004 and phase 1
                        // skips 151 bytes to reach 3155.
                        switch (phase) {
                            case 1:
                                stream.skip(3155 - position);
                                break;
                            case 2:
                                stream.skip(9517 - position);
                                break;
                            case 3:
                                stream.skip(19503 - position);
                        }

                        int packedLength = ((stream.read() & 255) << 24 | (stream.read() & 255) << 16) | ((stream.read() & 255) << 8 | stream.read() & 255);
                        byte[] packedData = new byte[packedLength];
                        stream.read(packedData, 0, packedData.length);
                        ImageLoader image = fromBytes(packedData);
                        if (recolor) {
                            // Each call rewrites at most one palette entry, and several source
                            // colors map to the same target. Order matters if a target equals a
                            // later source color, since that later call could match the entry just
                            // written.
                            image.replacePaletteColor(6235139, 279349);
                            image.replacePaletteColor(6234372, 279349);
                            image.replacePaletteColor(6234371, 279349);
                            image.replacePaletteColor(10172678, 284484);
                            image.replacePaletteColor(10172422, 284484);
                            image.replacePaletteColor(9115655, 284484);
                            image.replacePaletteColor(12404748, 359008);
                            image.replacePaletteColor(14176268, 693108);
                            image.replacePaletteColor(14174224, 693108);
                            image.replacePaletteColor(15885855, 834709);
                            image.replacePaletteColor(16157231, 1111233);
                            image.replacePaletteColor(16157232, 1111233);
                            image.replacePaletteColor(16162384, 1111233);
                            image.replacePaletteColor(16222514, 1111233);
                            image.replacePaletteColor(16156723, 1111233);
                            image.replacePaletteColor(16156722, 1111233);
                            image.replacePaletteColor(16290122, 1635505);
                            image.replacePaletteColor(15445561, 1111233);
                        }
                        // getImage writes a new checksum and decodes again only if some
                        // replacement matched.
                        frames[frame] = image.getImage();
                        // Adds the four-byte length prefix plus the frame data to the count of
                        // consumed bytes.
                        position += packedLength + 4;
                        --frame;
                        ++phase;
                    }
                    break;
                }
                case 1: {
                    stream = "/wufan.tep".getClass().getResourceAsStream("/wufan.tep");
                    frames = new Image[4];
                    int frame = frames.length - 1;
                    int phase = 0;
                    while (frame >= 0) {
                        switch (phase) {
                            case 1:
                                stream.skip(3162 - position);
                                break;
                            case 2:
                                stream.skip(11168 - position);
                                break;
                            case 3:
                                stream.skip(16201 - position);
                        }

                        int packedLength = ((stream.read() & 255) << 24 | (stream.read() & 255) << 16) | ((stream.read() & 255) << 8 | stream.read() & 255);
                        byte[] packedData = new byte[packedLength];
                        stream.read(packedData, 0, packedData.length);
                        ImageLoader image = fromBytes(packedData);
                        if (recolor) {
                            // Same per-frame recolor step as the first character, with this
                            // character's own color pairs.
                            image.replacePaletteColor(1909297, 8519721);
                            image.replacePaletteColor(2896714, 11993168);
                            image.replacePaletteColor(4213874, 14354786);
                            image.replacePaletteColor(5333137, 16076942);
                        }

                        frames[frame] = image.getImage();
                        position += packedLength + 4;
                        --frame;
                        ++phase;
                    }
                    break;
                }
                case 2: {
                    stream = "/frisa.tep".getClass().getResourceAsStream("/frisa.tep");
                    frames = new Image[4];
                    int frame = frames.length - 1;
                    int phase = 0;
                    while (frame >= 0) {
                        switch (phase) {
                            case 1:
                                stream.skip(1951 - position);
                                break;
                            case 2:
                                stream.skip(6825 - position);
                                break;
                            case 3:
                                stream.skip(13428 - position);
                        }

                        int packedLength = ((stream.read() & 255) << 24 | (stream.read() & 255) << 16) | ((stream.read() & 255) << 8 | stream.read() & 255);
                        byte[] packedData = new byte[packedLength];
                        stream.read(packedData, 0, packedData.length);
                        ImageLoader image = fromBytes(packedData);
                        if (recolor) {
                            // Three pairs here. Colors absent from a frame's palette are simply
                            // skipped.
                            image.replacePaletteColor(7997354, 7279104);
                            image.replacePaletteColor(10096596, 11866651);
                            image.replacePaletteColor(14319871, 16025991);
                        }

                        frames[frame] = image.getImage();
                        position += packedLength + 4;
                        --frame;
                        ++phase;
                    }
                    break;
                }
                case 3: {
                    stream = "/gero.tep".getClass().getResourceAsStream("/gero.tep");
                    frames = new Image[4];
                    int frame = frames.length - 1;
                    int phase = 0;
                    while (frame >= 0) {
                        switch (phase) {
                            case 1:
                                stream.skip(3859 - position);
                                break;
                            case 2:
                                stream.skip(10438 - position);
                                break;
                            case 3:
                                stream.skip(18130 - position);
                        }

                        int packedLength = ((stream.read() & 255) << 24 | (stream.read() & 255) << 16) | ((stream.read() & 255) << 8 | stream.read() & 255);
                        byte[] packedData = new byte[packedLength];
                        stream.read(packedData, 0, packedData.length);
                        ImageLoader image = fromBytes(packedData);
                        if (recolor) {
                            // Last character's mapping. Frames are still stored in reverse slot
                            // order as above.
                            image.replacePaletteColor(1972759, 1447007);
                            image.replacePaletteColor(3025188, 2305924);
                            image.replacePaletteColor(4669240, 5398956);
                            image.replacePaletteColor(5327427, 5925824);
                        }

                        frames[frame] = image.getImage();
                        position += packedLength + 4;
                        --frame;
                        ++phase;
                    }
                    break;
                }
            }

            stream.close();
            // Asks the VM to reclaim the temporary byte arrays and loaders of all four frames
            // before returning.
            System.gc();
            return frames;
        } catch (Exception e) {
            System.gc();
            e.printStackTrace();
            System.gc();
            return null;
        }
    }

    /**
     * Load an icon image by resource name.
     */
    public static Image loadIcon(String iconName) {
        // Each known name maps to a fixed byte offset inside the single bui.tep bundle rather than
        // to a file of that name. An unknown name returns null, and a null name throws and is
        // caught, also returning null.
        try {
            if (iconName.equals("/bui.png")) {
                return loadResourceImage("/bui.tep", 3069);
            } else if (iconName.equals("/wufan_icon.png")) {
                return loadResourceImage("/bui.tep", 688);
            } else if (iconName.equals("/wukong_icon.png")) {
                return loadResourceImage("/bui.tep", 0);
            } else if (iconName.equals("/frisa_icon.png")) {
                return loadResourceImage("/bui.tep", 2290);
            } else if (iconName.equals("/gero_icon.png")) {
                return loadResourceImage("/bui.tep", 1477);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
