// Host stand-in (tests only): the controller behind a Bluetooth-to-UART bridge module.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A device stand-in: a bonded Bluetooth device (name, address) whose far end is a BT-to-UART
 * bridge module and a controller. On every link the program opens to it, it runs its own thread:
 * the bridge answers {@code AT+CONNECT=<baud/100>,<stop>,<parity>} with {@code \r\nOK\r\n} and
 * switches to that line setting; after that each chunk the program writes goes to the codecs in
 * order ({@link Y15Codec}, {@link ModbusEngine}, {@link EntCodec} by default; a part adds its own with
 * {@link #codec}), answered from {@link #regs}. No codec → no answer (a real line stays silent).
 * Bonding and discovery are done by {@link Host#bond}.
 */
public class Device {
    public final String name;
    public final String address;
    public final RegisterMap regs;
    private final List<Codec> codecs = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile String lineSetting;   // e.g. "96,1,0" after AT+CONNECT
    private volatile String onlyAt;        // answer frames only at this line setting (null = any)
    private volatile long latencyMs;

    private static final Pattern AT_CONNECT = Pattern.compile("AT\\+CONNECT=(\\d+),(\\d+),(\\d+)");

    /** A device named name (the program lists only names starting YTBT or MNK) at address. */
    public Device(String name, String address, RegisterMap regs) {
        this.name = name;
        this.address = address;
        this.regs = regs == null ? new RegisterMap() : regs;
        codecs.add(new Y15Codec());
        codecs.add(new MnkCodec());
        codecs.add(new ModbusEngine());
        codecs.add(new EntCodec());
    }

    /** Puts a family codec in front of the others. */
    public Device codec(Codec c) {
        codecs.add(0, c);
        return this;
    }

    /** The controller answers only when the bridge runs at this setting, e.g. "96,1,0" (null: any). */
    public Device onlyAt(String setting) {
        onlyAt = setting;
        return this;
    }

    /** Delay before each answer (0 by default). */
    public Device latency(long ms) {
        latencyMs = ms;
        return this;
    }

    /** The bridge's current line setting ("96,1,0"), or null before the first AT+CONNECT. */
    public String lineSetting() {
        return lineSetting;
    }

    /** "> hex" for what the program wrote, "< hex" for the answers, in order. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Opens a link (a socket the program made to this device) and starts answering on it. */
    Link open() {
        Link link = new Link();
        Thread t = new Thread(() -> serve(link), "device-" + name);
        t.setDaemon(true);
        t.start();
        return link;
    }

    private void serve(Link link) {
        try {
            while (!link.isClosed()) {
                byte[] req = link.takeFromPhone(200);
                if (req == null) continue;
                log.add("> " + Hex.encode(req));
                byte[] reply = answer(req);
                if (reply == null) continue;
                if (latencyMs > 0) Thread.sleep(latencyMs);
                log.add("< " + Hex.encode(reply));
                link.sendToPhone(reply);
            }
        } catch (InterruptedException ignored) {
            // the run is over
        }
    }

    /** The bridge first, then the controller's codecs. */
    byte[] answer(byte[] req) {
        String text = new String(req, StandardCharsets.ISO_8859_1);
        Matcher m = AT_CONNECT.matcher(text);
        if (text.trim().startsWith("AT+CONNECT") && m.find()) {
            lineSetting = m.group(1) + "," + m.group(2) + "," + m.group(3);
            return "\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        if (onlyAt != null && !onlyAt.equals(lineSetting)) return null;
        for (Codec c : codecs) {
            byte[] r = c.answer(req, regs);
            if (r != null) return r;
        }
        return null;
    }
}
