// Host stand-in (tests only): the controller memory behind the device stand-in.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A controller's memory as the device stand-in keeps it: 16-bit registers by address (Modbus
 * families) and bytes by 32-bit address (Y15/GIEM and other byte-addressed families). Unset cells
 * read 0. Writes by the program change it, reads return it. Starting values come only from the
 * test's or try's own input: {@link #word}/{@link #bytes} calls, a map, or a small text file
 * ({@link #load}):
 * <pre>
 * # comment
 * 9AD5 = 0102 0304          16-bit registers from 0x9AD5 on (hex words)
 * &#64;00407B00 = 41 42 43       bytes from address 0x407B00 on (hex)
 * &#64;00407B00 = "A1B2"         bytes as ASCII text
 * </pre>
 * Thread-safe: the device thread and the test touch it.
 */
public class RegisterMap {
    private final TreeMap<Integer, Integer> words = new TreeMap<>();
    private final TreeMap<Long, Byte> bytes = new TreeMap<>();
    private final List<String> writes = Collections.synchronizedList(new ArrayList<>());

    public RegisterMap() {}

    /** Registers from a map of address to 16-bit value. */
    public RegisterMap(Map<Integer, Integer> start) {
        if (start != null) for (Map.Entry<Integer, Integer> e : start.entrySet()) word(e.getKey(), e.getValue());
    }

    /** Reads the text format above. */
    public static RegisterMap load(Path file) throws IOException {
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Parses the text format above. */
    public static RegisterMap parse(String text) {
        RegisterMap m = new RegisterMap();
        int n = 0;
        for (String line : text.split("\r?\n")) {
            n++;
            String s = line.replaceAll("#.*$", "").trim();
            if (s.isEmpty()) continue;
            int eq = s.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("line " + n + ": no '=': " + line);
            String left = s.substring(0, eq).trim();
            String right = s.substring(eq + 1).trim();
            if (left.startsWith("@")) {
                long addr = Long.parseLong(left.substring(1), 16);
                byte[] data = right.startsWith("\"") && right.endsWith("\"") && right.length() >= 2
                        ? right.substring(1, right.length() - 1).getBytes(StandardCharsets.US_ASCII)
                        : Hex.decode(right);
                m.bytes(addr, data);
            } else {
                int addr = Integer.parseInt(left, 16);
                for (String w : right.split("\\s+")) m.word(addr++, Integer.parseInt(w, 16));
            }
        }
        return m;
    }

    // ---- 16-bit registers

    public synchronized int word(int addr) {
        Integer v = words.get(addr);
        return v == null ? 0 : v;
    }

    public synchronized RegisterMap word(int addr, int value) {
        words.put(addr, value & 0xFFFF);
        return this;
    }

    /** A write by the program (logged for the test to look at). */
    public void written(int addr, int value) {
        word(addr, value);
        writes.add(String.format("%04X=%04X", addr, value & 0xFFFF));
    }

    // ---- bytes

    public synchronized byte[] bytes(long addr, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            Byte b = bytes.get(addr + i);
            out[i] = b == null ? 0 : b;
        }
        return out;
    }

    public synchronized RegisterMap bytes(long addr, byte[] data) {
        for (int i = 0; i < data.length; i++) bytes.put(addr + i, data[i]);
        return this;
    }

    /** A write by the program (logged for the test to look at). */
    public void written(long addr, byte[] data) {
        bytes(addr, data);
        writes.add(String.format("@%08X=%s", addr, Hex.encode(data)));
    }

    /** Every write the program made, in order ("9A10=0001", "@00407A70=3132..."). */
    public List<String> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }
}
