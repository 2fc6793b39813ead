import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    /** A connection to that port on this machine, once something listens there. */
    static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** What the web server on that port answers: a few lines, a blank line between headers and body. */
    static String page(int port) {
        return "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nserved on port " + port + "\r\nbye\r\n";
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
                        client.getOutputStream().write(page(port).getBytes());
                    }
                });
            }
        });
    }

    /** A browser's request for http://host/ through the proxy on that port, once it listens; the whole answer. */
    static String fetch(int port, String host) throws Exception {
        try (Socket socket = connect(port)) {
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(("GET http://" + host + "/ HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
            return new String(socket.getInputStream().readAllBytes());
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
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
