import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UsbServerPC {
    public static int busy=0;
    private static Socket usbServer = null;
    private static BufferedReader inFromServer = null;
    private static OutputStreamWriter outWriter = null;


    /**
     * Test-and-set under the class lock: the first caller flips busy from 0 to 1 and gets true;
     * later callers get false until GETPAGE's finally block resets it.
     */
    public static synchronized Boolean canConnect() {
        if (busy == 0) {
            busy = 1;
            return true;
        }
        return false;
    }

    public static void initSock() throws IOException {

        usbServer = new Socket("127.0.0.1", 10005);
        inFromServer = new BufferedReader(new InputStreamReader(usbServer.getInputStream(), StandardCharsets.ISO_8859_1));
        outWriter = new OutputStreamWriter(usbServer.getOutputStream(), StandardCharsets.ISO_8859_1);
    }

    public static void sendUSB(String data) throws IOException {
        outWriter.write(data);
        outWriter.flush();
    }

    public static String recvUSB() throws IOException {
        String data = inFromServer.readLine();
        return data;
    }

    public static int USBTHERE() throws IOException {
        sendUSB("HL");
        String data = recvUSB();
        if (data == null) {
            return 0;
        } else {
            return 1;
        }
    }

    public static void GETPAGE(OutputStreamWriter sockout,String address,int port, String dataGet) throws IOException {
        while(!canConnect());
        // Reached only after the spin above has claimed busy; the finally block resets it even
        // when a call throws.
        try {
            // the device ends each page by ending the USB link, so every page opens its own
            initSock();
            if (USBTHERE() == 1) {
                Boolean more = true;
                sendUSB("SC<" + port + ":" + address + ">");
                String data = recvUSB();
                int sock = -1;
                if (data != null) {
                    // The reply to SC is the bare handle number; a non-numeric line makes parseInt
                    // throw.
                    sock = Integer.parseInt(data);
                    sendUSB("SD<" + sock + ":" + dataGet.length() + ">" + dataGet);
                    while (more) {
                        sendUSB("RC<" + sock + ">");
                        data = recvUSB();
                        if (data == null) {
                            more = false;
                        } else {
                            sockout.write(data + "\r\n");
                            sockout.flush();
                        }

                    }
                    sendUSB("CS<" + sock + ">");

                }

            }
        } finally {
            busy=0;
        }

    }

    public static void main(String argv[]) throws IOException {
         int localport = 8080;
        ServerSocket server = new ServerSocket(localport);
        System.out.println("UsbServerPC v0.1 by SampleDev(Pat Q.)");
        System.out.println("HTTP Proxy Server using PSP USB NETWORK");
        System.out.print("Initied USB...");
        try {
            initSock();
            while (true) {
                Socket client = server.accept();
                proxyThread thread = new proxyThread(client);
                thread.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
