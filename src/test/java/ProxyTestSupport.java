import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Starts the USB server stand-in, a small web server and the programs, and talks to them as a browser. */
class ProxyTestSupport {
    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void startUsbServer() throws Exception {
        daemon(() -> UsbServer.main(new String[0]));
        connect(10005).close();
    }

    /** The stand-in, the web server on port 80 and a proxy program's main. */
    static void startProxy(Job main) throws Exception {
        startUsbServer();
        startWebServer(80);
        daemon(main);
    }

    /** A connection to that port on this machine, once something listens there. */
    static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", port), 30000);
                socket.setSoTimeout(30000);
                return socket;
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** What the web server on that port answers: a few lines, a blank line between headers and body, a non-ASCII byte. */
    static String page(int port) {
        return "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nserved on port " + port + "\r\ncaf\u00e9\r\n";
    }

    static void startWebServer(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> {
                    try (client) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                        }
                        String text = page(port);
                        byte[] page = text.getBytes(StandardCharsets.ISO_8859_1);
                        int statusLine = text.indexOf('\n') + 1;
                        client.getOutputStream().write(page, 0, statusLine); // the rest comes a little later
                        Thread.sleep(200);
                        client.getOutputStream().write(page, statusLine, page.length - statusLine);
                    }
                });
            }
        });
    }

    /** A browser's request for http://host/ through the proxy on that port, once it listens. */
    static Socket ask(int port, String host) throws Exception {
        Socket socket = connect(port);
        socket.getOutputStream().write(("GET http://" + host + "/ HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
        return socket;
    }

    /** The whole answer to ask(port, host). */
    static String fetch(int port, String host) throws Exception {
        try (Socket socket = ask(port, host)) {
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A browser that asks through the proxy on that port and goes away after the first bytes of the answer. */
    static void closeEarly(int port) throws Exception {
        try (Socket socket = ask(port, "127.0.0.1")) {
            socket.getInputStream().read();
            socket.setSoLinger(true, 0);
        }
    }

    static final byte[] request8082 = "GET http://127.0.0.1:8082/ HTTP/1.1\r\nHost: 127.0.0.1:8082\r\nX: caf\u00e9\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1);

    /** What reaches a web server on 127.0.0.1:8082 when a browser sends request8082 through the proxy on that port. */
    static byte[] forwarded(int port) throws Exception {
        try (ServerSocket web = new ServerSocket(8082, 50, InetAddress.getByName("127.0.0.1"));
             Socket browser = connect(port)) {
            web.setSoTimeout(30000);
            browser.getOutputStream().write(request8082);
            byte[] received;
            try (Socket server = web.accept()) {
                server.setSoTimeout(30000);
                received = server.getInputStream().readNBytes(request8082.length);
            }
            browser.getInputStream().readAllBytes(); // until the proxy is done with it
            return received;
        }
    }

    static List<String> fetchAtOnce(int port, String host, int count) throws Exception {
        ExecutorService browser = Executors.newFixedThreadPool(count);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            answers.add(browser.submit(() -> fetch(port, host)));
        }
        List<String> pages = new ArrayList<>();
        for (Future<String> answer : answers) {
            pages.add(answer.get());
        }
        browser.shutdown();
        return pages;
    }

    /** What a program's main prints. */
    static String output(Job main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.ISO_8859_1));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.ISO_8859_1);
    }
}
