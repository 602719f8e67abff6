/*
 * Rewrites a zip of compiled resources so that two resource type ids of package 0x7f trade places,
 * then rewrites the matching hex ids in every R.java under a directory. main copies each zip entry
 * into a sibling .tmp file. On the way it patches resources.arsc through patchTable, patchPackage,
 * patchTypeChunk and patchValue, and binary XML entries through patchXml, then moves the copy over
 * the original. Resource ids pass through swap, which reads the static typeA and typeB (set from
 * the arguments before any patching) and counts changed ids in patched. Every buffer is
 * little-endian and patched in place, so no entry changes length.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two type ids of package 0x7f in a resource apk written by aapt v1 and in the R.java files
 * it generated. aapt v1 always puts "attr" at type 0x01 ("First type is not attr!"), so a project
 * whose fixed ids have another type at 0x01 pins that type at a free id in public.xml and swaps.
 *
 * <p>Usage: java ArscTypeSwap.java resources.ap_ generated-r-dir 0x01 0x04
 */
public class ArscTypeSwap {
    static final int PKG = 0x7f;
    static int typeA;
    static int typeB;
    /**
     * Ids whose type byte changed, summed over the table and all XML entries; it is only printed.
     */
    static int patched;

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        Path rDir = Paths.get(args[1]);
        typeA = Integer.decode(args[2]);
        typeB = Integer.decode(args[3]);

        // The copy is moved over the apk only after both zip streams have closed without an
        // exception, so a failure leaves the apk as it was.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data;
                try (InputStream is = in.getInputStream(e)) {
                    data = is.readAllBytes();
                }
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) {
                    patchTable(b);
                } else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    patchXml(b);
                }
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                o.setTime(e.getTime());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written; the CRC must be recomputed because patching changed the bytes, while
                // the length is still the length read.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);

        int files = 0;
        if (Files.isDirectory(rDir)) {
            List<Path> rs = new ArrayList<>();
            try (Stream<Path> s = Files.walk(rDir)) {
                s.filter(p -> p.getFileName().toString().equals("R.java")).forEach(rs::add);
            }
            // Matches lowercase 8-digit literals beginning 0x7f; group 1 is the type byte, group 2
            // the entry. With types 0x01 and 0x04, 0x7f010023 becomes 0x7f040023, 0x7f04000a
            // becomes 0x7f01000a, and 0x7f020005 stays.
            Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
            for (Path r : rs) {
                String src = Files.readString(r, StandardCharsets.UTF_8);
                Matcher m = id.matcher(src);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    int t = Integer.parseInt(m.group(1), 16);
                    int nt = t == typeA ? typeB : t == typeB ? typeA : t;
                    m.appendReplacement(sb, String.format("0x7f%02x%s", nt, m.group(2)));
                }
                m.appendTail(sb);
                Files.writeString(r, sb.toString(), StandardCharsets.UTF_8);
                // Counts every R.java rewritten, whether or not any id in it changed.
                files++;
            }
        }
        System.out.printf("ArscTypeSwap: swapped types 0x%02x and 0x%02x: %d ids in %s, %d R.java files%n",
                typeA, typeB, patched, apk.getFileName(), files);
    }

    /**
     * Only the top byte 0x7f qualifies, so framework ids and a zero reference pass through.
     * Example with typeA 0x01, typeB 0x04: 0x7f010005 has t = 1, nt = 4, and (0x7f010005 &
     * 0xff00ffff) | 0x040000 gives 0x7f040005.
     */
    static int swap(int id) {
        if ((id >>> 24) != PKG) {
            return id;
        }
        int t = (id >>> 16) & 0xff;
        int nt = t == typeA ? typeB : t == typeB ? typeA : t;
        if (nt != t) {
            patched++;
        }
        return (id & 0xff00ffff) | (nt << 16);
    }

    /** Res_value at off: size u16, res0 u8, dataType u8, data u32. */
    static void patchValue(ByteBuffer b, int off) {
        // Byte 3 is dataType; only these four kinds carry a resource id in data, so strings,
        // numbers and colours are left untouched.
        int type = b.get(off + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(off + 4, swap(b.getInt(off + 4)));
        }
    }

    /**
     * Walks the top-level chunks after the table header, each chunk's u32 size at off + 4 giving
     * the next one; only package chunks (0x0200) are patched.
     */
    static void patchTable(ByteBuffer b) {
        int headerSize = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int off = headerSize; off < end; off += b.getInt(off + 4)) {
            if (b.getShort(off) == 0x0200) {
                patchPackage(b, off);
            }
        }
    }

    static void patchPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff;
        int size = b.getInt(pkg + 4);
        // The package id sits right after the 8-byte chunk header; packages other than 0x7f are
        // skipped.
        if (b.getInt(pkg + 8) != PKG) {
            return;
        }
        // type names: swap the two entries of the type string pool (index = type id - 1)
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        int poolHeader = b.getShort(typeStrings + 2) & 0xffff;
        int ia = typeStrings + poolHeader + 4 * (typeA - 1);
        int ib = typeStrings + poolHeader + 4 * (typeB - 1);
        int sa = b.getInt(ia);
        b.putInt(ia, b.getInt(ib));
        b.putInt(ib, sa);

        // Spec (0x0202) and type (0x0201) chunks both hold the type id at byte 8; rewriting it
        // relabels the chunk without reordering anything. Other chunk kinds are skipped.
        for (int off = pkg + headerSize; off < pkg + size; off += b.getInt(off + 4)) {
            int type = b.getShort(off) & 0xffff;
            if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
                b.put(off + 8, (byte) swapType(b.get(off + 8) & 0xff));
            } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
                b.put(off + 8, (byte) swapType(b.get(off + 8) & 0xff));
                patchTypeChunk(b, off);
            }
        }
    }

    /**
     * The same mapping as in swap, applied to a bare type byte.
     */
    static int swapType(int t) {
        return t == typeA ? typeB : t == typeB ? typeA : t;
    }

    /**
     * Reads a dense u32 offset table after the header; any set flag means another layout, which
     * would be misread, so it throws. Entry offsets count from entriesStart (u32 at off + 16), and
     * -1 marks no entry in this configuration.
     */
    static void patchTypeChunk(ByteBuffer b, int off) {
        int headerSize = b.getShort(off + 2) & 0xffff;
        int flags = b.get(off + 9) & 0xff;
        if (flags != 0) {
            throw new IllegalStateException("sparse/offset16 type chunks are not handled");
        }
        int entryCount = b.getInt(off + 12);
        int entriesStart = off + b.getInt(off + 16);
        for (int i = 0; i < entryCount; i++) {
            int eo = b.getInt(off + headerSize + 4 * i);
            if (eo == -1) {
                continue;
            }
            int e = entriesStart + eo;
            int entrySize = b.getShort(e) & 0xffff;
            int entryFlags = b.getShort(e + 2) & 0xffff;
            // A map entry's parent reference sits at +8 and its item count at +12; items start
            // entrySize bytes in, each 12 bytes: a u32 attribute id, then an 8-byte Res_value.
            if ((entryFlags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                b.putInt(e + 8, swap(b.getInt(e + 8))); // parent
                int count = b.getInt(e + 12);
                int m = e + entrySize;
                for (int j = 0; j < count; j++, m += 12) {
                    b.putInt(m, swap(b.getInt(m))); // name (attr id)
                    patchValue(b, m + 4);
                }
            } else {
                // A simple entry's Res_value follows its header directly.
                patchValue(b, e + entrySize);
            }
        }
    }

    /**
     * Walks the chunks after the XML header. A resource map chunk is a list of u32 attribute ids,
     * all swapped. A start element's attrExt gives attributeStart, attributeSize and count at +8,
     * +10 and +12, relative to the attrExt; each attribute holds namespace, name and raw value (12
     * bytes) before its typed value. CDATA holds a 4-byte data reference, then its typed value.
     */
    static void patchXml(ByteBuffer b) {
        int headerSize = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int off = headerSize; off < end; off += b.getInt(off + 4)) {
            int type = b.getShort(off) & 0xffff;
            int hs = b.getShort(off + 2) & 0xffff;
            int size = b.getInt(off + 4);
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
                for (int p = off + hs; p < off + size; p += 4) {
                    b.putInt(p, swap(b.getInt(p)));
                }
            } else if (type == 0x0102) { // RES_XML_START_ELEMENT_TYPE
                int ext = off + hs;
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    patchValue(b, ext + attrStart + i * attrSize + 12);
                }
            } else if (type == 0x0104) { // RES_XML_CDATA_TYPE
                patchValue(b, off + hs + 4);
            }
        }
    }
}
