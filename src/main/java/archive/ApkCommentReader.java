package archive;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * ApkCommentReader
 * <p>
 * 从 APK Signing Block 的 KV 中读取自定义渠道信息（ID = 0x4C4B4147）。
 * <p>
 * APK Signing Block 格式：
 * [block size: 8B] [pair entries...] [block size: 8B] [magic: 16B]
 * 每个 pair: [pair size: 8B] [id: 4B] [value: (pair_size-4)B]
 */
public class ApkCommentReader {

    // APK Signing Block magic
    public static final byte[] APK_SIG_BLOCK_MAGIC = {
            'A', 'P', 'K', ' ', 'S', 'i', 'g', ' ',
            'B', 'l', 'o', 'c', 'k', ' ', '4', '2'
    };

    // EOCD signature
    public static final long EOCD_MAGIC = 0x06054b50L;

    /**
     * Fixed part of the EOCD record; the comment length is a 16-bit field, hence at most 65535.
     */
    public static final int EOCD_MIN_SIZE = 22;
    public static final int EOCD_MAX_COMMENT_SIZE = 65535;

    // 自定义 KV pair ID（供打包端参考）
    public static final int CUSTOM_ID = 0x4C4B4147;

    /**
     * 从 APK 签名块 KV 读取渠道标识字符串。
     *
     * @param apkPath APK 文件路径
     * @return 渠道字符串，找不到时返回 null
     */
    public static String readApkComment(String apkPath) {
        // Returns null without touching the file system.
        if (apkPath == null || apkPath.isEmpty()) return null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apkPath, "r");
            long fileLength = raf.length();

            // A file shorter than 22 bytes cannot hold an EOCD record.
            if (fileLength < EOCD_MIN_SIZE) return null;

            // 找到 EOCD 的偏移量
            long eocdOffset = findEocdOffset(raf, fileLength);
            if (eocdOffset < 0) return null;

            // 读取 Central Directory RVA（EOCD 偏移 +16）
            raf.seek(eocdOffset + 16);
            byte[] cdRvaBytes = new byte[4];
            raf.readFully(cdRvaBytes);
            // The central directory offset is an unsigned 32-bit value. The mask keeps offsets of
            // 2^31 and above from turning negative.
            long cdRva = ByteBuffer.wrap(cdRvaBytes).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt() & 0xFFFFFFFFL;

            // Below 32 there is no room for the smallest block: 8-byte leading size, 8-byte
            // trailing size and 16-byte magic.
            if (cdRva >= fileLength || cdRva < 32) return null;

            // 校验 CD 之前是否有 APK Signing Block magic
            byte[] pre = new byte[APK_SIG_BLOCK_MAGIC.length];
            long magicOffset = cdRva - pre.length;
            if (magicOffset < 0) return null;
            raf.seek(magicOffset);
            raf.readFully(pre);
            if (!bytesEqual(pre, APK_SIG_BLOCK_MAGIC)) return null;

            // 读取 block size（magic 前 8B），计算第一个 pair 的位置
            long sizeOffset = magicOffset - 8;
            if (sizeOffset < 0) return null;
            raf.seek(sizeOffset);
            byte[] sizeBuf = new byte[8];
            raf.readFully(sizeBuf);
            long blockSize = ByteBuffer.wrap(sizeBuf).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // The size counts everything after the leading size field, including the trailing size
            // and magic. So subtracting it from the central directory start lands on the first
            // pair. Example: cdRva 4096 and blockSize 100 give blockStart 3996, with the leading
            // size field at 3988.
            long blockStart = cdRva - blockSize;   // 指向第一个 pair size 字段
            if (blockStart - 8 < 0) return null;

            // 遍历 KV pair 查找自定义 ID
            long pairOffset = blockStart;
            // Pairs occupy [blockStart, sizeOffset). An 8-byte size plus a 4-byte id must fit
            // before the trailing size field.
            while (pairOffset + 4 + 8 <= sizeOffset) {
                raf.seek(pairOffset);
                raf.readFully(sizeBuf);
                long pairSize = ByteBuffer.wrap(sizeBuf).order(ByteOrder.LITTLE_ENDIAN).getLong();
                // A pair too small to hold its id, or one running into the trailing size field,
                // ends the walk.
                if (pairSize < 4 || pairOffset + 8 + pairSize > sizeOffset) break;

                byte[] idBuf = new byte[4];
                // Reads straight after the pair size field, so no seek is needed.
                raf.readFully(idBuf);
                int id = ByteBuffer.wrap(idBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();

                if (id == CUSTOM_ID) {
                    int valueLen = (int) (pairSize - 4);
                    // Only the first pair with the custom id counts. An empty value or one over
                    // 1024 bytes yields null instead of continuing the search.
                    if (valueLen > 0 && valueLen <= 1024) {
                        byte[] value = new byte[valueLen];
                        raf.readFully(value);
                        return new String(value, StandardCharsets.UTF_8);
                    }
                    return null;
                }
                // Skips the 8-byte size field plus pairSize bytes (id and value).
                pairOffset += pairSize + 8;
            }

            return null;

        } catch (Throwable e) {
            return null;
        } finally {
            try {
                // A close failure is swallowed so it cannot replace the return value.
                if (raf != null) raf.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean bytesEqual(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * 在文件尾部搜索 EOCD（0x06054b50）。
     * EOCD 固定字段 22 字节 + 最多 65535 字节注释，从尾部向前扫描。
     */
    private static long findEocdOffset(RandomAccessFile raf, long fileLength) throws IOException {
        // The caller guarantees fileLength >= 22, so searchSize >= 22 and start >= 0. Example: a
        // 100000-byte file gives searchSize 65557 and a window starting at offset 34443.
        int searchSize = (int) Math.min(fileLength, EOCD_MIN_SIZE + EOCD_MAX_COMMENT_SIZE);
        byte[] buf = new byte[searchSize];
        raf.seek(fileLength - searchSize);
        raf.readFully(buf);

        // EOCD 至少 22 字节，从有效范围末尾向前扫描签名
        int start = searchSize - EOCD_MIN_SIZE;
        // Scanning backward returns the signature nearest the end of the file. The bytes 50 4B 05
        // 06 are EOCD_MAGIC in little-endian order.
        for (int i = start; i >= 0; i--) {
            if ((buf[i] & 0xFF) == 0x50
                    && (buf[i + 1] & 0xFF) == 0x4B
                    && (buf[i + 2] & 0xFF) == 0x05
                    && (buf[i + 3] & 0xFF) == 0x06) {
                // Converts the window index back to a file offset.
                return fileLength - searchSize + i;
            }
        }
        return -1;
    }
}
