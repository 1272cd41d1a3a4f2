/*
 * Computes CRC-32 from a 256-entry lookup table that is built on the first call and reused by
 * every later call.
 */
package albezo;

/**
 * PNG 数据块的 CRC-32（多项式 0xEDB88320），用于改色后重写 PLTE 块的校验值。
 */
public final class Checksum {
    private static int[] table;

    /** 对 data[offset, offset + length) 计算 CRC-32（PNG 中为块类型加块数据）。 */
    public static int compute(byte[] data, int offset, int length) {
        if (table == null) {
            int[] values = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                values[n] = c;
            }
            table = values;
        }
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The register starts as all ones and is inverted at the end. Each byte picks a table
            // entry by its low eight bits xored into the register.
            crc = table[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }
}
