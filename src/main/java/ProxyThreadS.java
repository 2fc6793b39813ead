/*
 * Serves one accepted client socket on its own thread. It reads the client's first request, takes
 * the target host and port from its Host header, and opens a remote socket through the
 * UsbServerProxy calls. It then forwards the request and copies each reply chunk back until a
 * chunk comes back empty. The finally block closes the remote handle and the client socket on
 * every exit path.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class ProxyThreadS extends Thread {
    Socket client = null, server = null;
    /**
     * Remote socket handle from MakeClientSocket; stays -1 until that call returns.
     */
    int servers = -1;
    final byte[] request = new byte[1024];
    byte[] reply = new byte[4096];

    ProxyThreadS(Socket s) {
        this.client = s;
    }

    public void run() {

        try {

            final InputStream from_client = client.getInputStream();
            final OutputStream to_client = client.getOutputStream();

            final byte[] buffer = new byte[10000];
            // Only this one read becomes the request, so bytes past the first 10000, or bytes sent
            // later, are not forwarded.
            int n = from_client.read(buffer);

            if (n < 0) {
                client.close();
                return;
            }

            String browserRequest = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
            int start = browserRequest.indexOf("Host: ") + 6;
            int end = browserRequest.indexOf('\n', start);
            // end - 1 drops the carriage return before the newline; e.g. "Host:
            // example.com:8080\r\n" gives "example.com:8080", which the split below turns into
            // host example.com and port 8080.
            String realhost = browserRequest.substring(start, end - 1);

            int port = 80;

            System.out.println("Host : " + "[" + realhost + "]");

            if (realhost.contains(":")) {
                port = Integer.parseInt(realhost.substring(realhost.indexOf(":") + 1));
                realhost = realhost.substring(0, realhost.indexOf(":"));
            }
            System.out.println("Host : " + "[" + realhost + "]" + " PORT: " + port);
            try {
                servers = UsbServerProxy.MakeClientSocket(0, realhost, port);
            } catch (IOException e) {

                final PrintWriter out = new PrintWriter(to_client);
                out.print("Proxy server cannot connect to " + realhost + ":"
                        + port + ":\n" + e + "\n");
                out.flush();
                client.close();
                return;
            }

            UsbServerProxy.SendData(servers, browserRequest, browserRequest.length());


            try {
                byte[] data = UsbServerProxy.RecvData(servers, 512);
                int bytes_read = data.length;
                // An empty chunk ends the relay loop.
                while (bytes_read > 0) {
                    to_client.write(data, 0, bytes_read);
                    System.out.println("REC: " + data.toString());

                    to_client.flush();
                    data = UsbServerProxy.RecvData(servers, 1024);
                    bytes_read = data.length;
                }

            } catch (IOException e) {
                System.err.println(e);
            }

            to_client.close();
        } catch (IOException e) {
            System.err.println(e);
        } finally {
            try {
                UsbServerProxy.CloseSocket(0, servers);
                if (client != null)
                    client.close();
            } catch (IOException e) {
            }
            System.out.println("Socket Close");
        }
    }

}
