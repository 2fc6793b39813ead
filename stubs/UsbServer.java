/*
 * Stand-in for the USB-attached network device and the USB server on its PC side; it is
 * not the project's own code. It listens on 127.0.0.1:10005 as the real server does, serves
 * each USB connection in a thread of its own and does the device's networking with this
 * machine's sockets. Start it with: java -Djdk.net.hosts.file=stubs/hosts stubs/UsbServer.java
 *
 * "*" dialect: EC*text, WP, PI, SC*port*address, CC*port, CA*id, SD*id*len*data, RD*id*maxlen, CS*id.
 * "<...>" dialect: HL, SC<port:address>, SD<id:len>data, RC<id>, CS<id>.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbServer extends Thread {
    // the device's sockets by id: a Socket, or a ServerSocket until CA accepts on it
    static final Map<Integer, Object> sockets = new ConcurrentHashMap<>();
    static final AtomicInteger lastId = new AtomicInteger();
    final Socket usb;

    UsbServer(Socket usb) {
        this.usb = usb;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(10005, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("USB server stand-in listening on 127.0.0.1:10005");
        while (true) {
            new UsbServer(server.accept()).start();
        }
    }

    public void run() {
        try (Socket link = usb) {
            InputStream in = new BufferedInputStream(link.getInputStream());
            OutputStream out = link.getOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                String cmd = "" + (char) c + (char) in.read();
                in.mark(1);
                if (in.available() > 0 && in.read() == '<') {
                    String[] arg = readTo(in, '>').split(":", 2);
                    String reply = angle(cmd, arg, in);
                    if (reply == null) {
                        return;
                    }
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    in.reset();
                    String rest = cmd.equals("SD") ? readTo(in, '*') + "*" + readTo(in, '*') + "*" + readTo(in, '*')
                            : new String(in.readNBytes(in.available()), StandardCharsets.ISO_8859_1);
                    String[] arg = rest.split("\\*", -1);
                    out.write(star(cmd, arg, in).getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("USB connection: " + e);
        }
    }

    // a "*" command; arg[0] is empty, as the command's text starts with '*'
    static String star(String cmd, String[] arg, InputStream in) throws IOException {
        try {
            switch (cmd) {
                case "EC":
                    return "ECD*" + arg[1] + "\r\n";
                case "WP":
                    return "WPD*1\r\n";
                case "PI":
                    return "PID*" + ip() + "\r\n";
                case "SC":
                    return "SCD*" + connect(arg[2], arg[1]) + "\r\n";
                case "CC":
                    return "CCD*" + add(new ServerSocket(Integer.parseInt(arg[1]))) + "\r\n";
                case "CA":
                    sockets.put(id(arg[1]), ((ServerSocket) sockets.get(id(arg[1]))).accept());
                    return "CAD*" + arg[1] + "\r\n";
                case "SD":
                    byte[] sent = in.readNBytes(Integer.parseInt(arg[2]));
                    ((Socket) sockets.get(id(arg[1]))).getOutputStream().write(sent);
                    return "SDD*" + sent.length + "\r\n";
                case "RD":
                    String data = lines(sockets.get(id(arg[1])), Integer.parseInt(arg[2]));
                    return "RDD*" + data.length() + "\r\n" + data;
                case "CS":
                    close(arg[1]);
                    return "CSD*" + arg[1] + "\r\n";
                default:
                    return cmd + "E*unknown command\r\n";
            }
        } catch (IOException | RuntimeException e) {
            return cmd + "E*" + e + "\r\n";
        }
    }

    // a "<...>" command; null when this USB connection is to be ended
    static String angle(String cmd, String[] arg, InputStream in) throws IOException {
        switch (cmd) {
            case "HL":
                return "HL\r\n";
            case "SC":
                try {
                    return connect(arg[1], arg[0]) + "\r\n";
                } catch (IOException | RuntimeException e) {
                    return "-1\r\n";
                }
            case "SD":
                byte[] data = in.readNBytes(Integer.parseInt(arg[1]));
                Object sock = sockets.get(id(arg[0]));
                if (sock instanceof Socket) {
                    ((Socket) sock).getOutputStream().write(data);
                }
                return "";
            case "RC":
                String line = lines(sockets.get(id(arg[0])), 1);
                if (line.isEmpty()) {
                    close(arg[0]);
                    return null;
                }
                return line;
            case "CS":
                close(arg[0]);
                return "";
            default:
                return "-1\r\n";
        }
    }

    static int id(String text) {
        return Integer.parseInt(text.trim());
    }

    static int add(Object socket) {
        int id = lastId.incrementAndGet();
        sockets.put(id, socket);
        return id;
    }

    static int connect(String address, String port) throws IOException {
        return add(new Socket(address.trim(), Integer.parseInt(port.trim())));
    }

    static void close(String id) throws IOException {
        Object sock = sockets.remove(id(id));
        if (sock != null) {
            ((Closeable) sock).close();
        }
    }

    // whole lines received on a socket, each ending in CRLF: at least one (waiting for it), then
    // those already arrived, up to about maxlen bytes; "" once the peer has closed or for no socket
    static String lines(Object sock, int maxlen) {
        StringBuilder data = new StringBuilder();
        try {
            InputStream in = sock instanceof Socket ? ((Socket) sock).getInputStream() : InputStream.nullInputStream();
            String line;
            while ((line = readTo(in, '\n')) != null) {
                data.append(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line).append("\r\n");
                if (data.length() >= maxlen || in.available() == 0) {
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("Socket: " + e);
        }
        return data.toString();
    }

    // the bytes up to the end mark, which is read too; null at the end of the stream
    static String readTo(InputStream in, int end) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != end) {
            text.write(c);
        }
        return c < 0 && text.size() == 0 ? null : text.toString(StandardCharsets.ISO_8859_1);
    }

    // an IPv4 address of this machine, not looked up by name
    static String ip() throws IOException {
        String ip = "127.0.0.1";
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    ip = address.getHostAddress();
                }
            }
        }
        return ip;
    }
}
