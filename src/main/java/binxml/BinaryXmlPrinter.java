package binxml;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a compiled (binary) Android XML file, such as an APK's AndroidManifest.xml, as text XML.
 * Attributes of a declared namespace keep its prefix ("android:versionName").
 */
public class BinaryXmlPrinter {
    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int CHUNK_START_NAMESPACE = 0x0100;
    private static final int CHUNK_END_NAMESPACE = 0x0101;
    private static final int CHUNK_START_TAG = 0x0102;
    private static final int CHUNK_END_TAG = 0x0103;
    private static final int CHUNK_TEXT = 0x0104;

    private String[] strings = new String[0];
    private final List<String[]> namespaces = new ArrayList<>(); // {prefix, uri}
    private final List<String[]> pendingNamespaces = new ArrayList<>();

    public void print(String path, PrintStream out) throws IOException {
        byte[] data;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            data = new byte[in.available()];
            in.readFully(data);
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.getShort(); // file type
        buf.getShort(); // header size
        int fileSize = buf.getInt();
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        int depth = 0;
        while (buf.position() < Math.min(fileSize, data.length)) {
            int start = buf.position();
            int type = buf.getShort() & 0xffff;
            buf.getShort();
            int size = buf.getInt();
            if (size <= 0)
                break;
            switch (type) {
                case CHUNK_STRING_POOL:
                    readStringPool(buf, start);
                    break;
                case CHUNK_START_NAMESPACE: {
                    buf.position(start + 16);
                    String[] ns = { str(buf.getInt()), str(buf.getInt()) };
                    namespaces.add(ns);
                    pendingNamespaces.add(ns);
                    break;
                }
                case CHUNK_END_NAMESPACE:
                    if (!namespaces.isEmpty())
                        namespaces.remove(namespaces.size() - 1);
                    break;
                case CHUNK_START_TAG: {
                    buf.position(start + 16);
                    buf.getInt(); // namespace
                    String name = str(buf.getInt());
                    int attrStart = buf.getShort() & 0xffff;
                    int attrSize = buf.getShort() & 0xffff;
                    int attrCount = buf.getShort() & 0xffff;
                    StringBuilder sb = new StringBuilder();
                    sb.append(indent(depth)).append('<').append(name);
                    for (String[] ns : pendingNamespaces)
                        sb.append(" xmlns:").append(ns[0]).append("=\"").append(escape(ns[1])).append('"');
                    pendingNamespaces.clear();
                    for (int i = 0; i < attrCount; i++) {
                        buf.position(start + 16 + attrStart + i * attrSize);
                        String uri = str(buf.getInt());
                        String attrName = str(buf.getInt());
                        int raw = buf.getInt();
                        buf.getShort();
                        buf.get();
                        int dataType = buf.get() & 0xff;
                        int value = buf.getInt();
                        String prefix = prefixOf(uri);
                        sb.append(' ');
                        if (prefix != null)
                            sb.append(prefix).append(':');
                        sb.append(attrName).append("=\"").append(escape(raw >= 0 ? str(raw) : format(dataType, value))).append('"');
                    }
                    out.println(sb.append('>'));
                    depth++;
                    break;
                }
                case CHUNK_END_TAG: {
                    buf.position(start + 16);
                    buf.getInt();
                    depth--;
                    out.println(indent(depth) + "</" + str(buf.getInt()) + ">");
                    break;
                }
                case CHUNK_TEXT: {
                    buf.position(start + 16);
                    out.println(indent(depth) + escape(str(buf.getInt())));
                    break;
                }
                default:
                    break;
            }
            buf.position(start + size);
        }
        out.flush();
    }

    private void readStringPool(ByteBuffer buf, int start) {
        int count = buf.getInt();
        buf.getInt(); // style count
        int flags = buf.getInt();
        int stringsStart = buf.getInt();
        buf.getInt(); // styles start
        boolean utf8 = (flags & 0x100) != 0;
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++)
            offsets[i] = buf.getInt();
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int pos = start + stringsStart + offsets[i];
            if (utf8) {
                int p = pos;
                p += (buf.get(p) & 0x80) != 0 ? 2 : 1; // character count
                int len = buf.get(p) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
                    p += 2;
                } else {
                    p += 1;
                }
                strings[i] = new String(buf.array(), p, len, StandardCharsets.UTF_8);
            } else {
                int len = buf.getShort(pos) & 0xffff;
                int p = pos + 2;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (buf.getShort(p) & 0xffff);
                    p += 2;
                }
                strings[i] = new String(buf.array(), p, len * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    private String str(int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    private String prefixOf(String uri) {
        if (uri == null)
            return null;
        for (int i = namespaces.size() - 1; i >= 0; i--)
            if (uri.equals(namespaces.get(i)[1]))
                return namespaces.get(i)[0];
        return null;
    }

    private static String format(int type, int value) {
        switch (type) {
            case 0x01: return String.format("@0x%08X", value);
            case 0x02: return String.format("?0x%08X", value);
            case 0x04: return String.valueOf(Float.intBitsToFloat(value));
            case 0x11: return String.format("0x%08X", value);
            case 0x12: return value != 0 ? "true" : "false";
            case 0x1c: case 0x1d: case 0x1e: case 0x1f: return String.format("#%08X", value);
            default: return String.valueOf(value);
        }
    }

    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++)
            sb.append("  ");
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
