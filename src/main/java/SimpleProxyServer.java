import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SimpleProxyServer {
    public static final int portNumber = 5555;
    public static String title = "USBSERVERPC v1.0 by SampleDev(Pat Q.) 04/17/2011";
    /**
     * Shared link state; UsbServerCMD assigns these from outside instead of calling UsbStart.
     */
    public static Socket s = null;
    public static DataInputStream dIn;
    public static DataOutputStream dOut;
    public static void main(String args[]) {

        SimpleProxyServer proxyServer = new SimpleProxyServer();
        try {
            proxyServer.UsbStart();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        proxyServer.start();

    }

    public void UsbStart() throws IOException {
        System.out.println(title);
        System.out.print("Connecting to USBSERVER .");
        try {
            s = new Socket("127.0.0.1", 10005);
            dIn = new DataInputStream(s.getInputStream());
            dOut = new DataOutputStream(s.getOutputStream());
        } catch (IOException e) {
            throw e;
        }
        System.out.print(".");
        WaitForUsbServer();
        System.out.println(". DONE.");
        System.out.println("USBSERVER Online: " + GetOnline(0));
        System.out.println("USBSERVER IP: " + GetIP());
    }

    public static void SendUsb(String data) throws IOException {
        // ISO-8859-1 maps each char below 256 to one byte, so request text built from raw bytes
        // goes out unchanged; no line terminator is appended.
        dOut.write(data.getBytes(StandardCharsets.ISO_8859_1));
        dOut.flush();

    }

    /**
     * Polls available() up to 1001 times without sleeping and returns "" if no byte arrived; once
     * bytes are present, readLine still blocks until the line completes.
     */
    public static String RecvUsb() throws IOException {


        for (int timeout = 1000; timeout >= 0; timeout--) {
            if (dIn.available() > 0) {
                return dIn.readLine();
            }
        }

        return "";
    }

    public static String RecvUsbWait() throws IOException {

        return dIn.readLine();
    }

    /**
     * Asks the helper for an outbound connection, e.g. "SC*80*example.com", and parses the handle
     * from an "SCD*<n>" reply. Any other reply resends the command with time+1, and the call with
     * time 10 returns -1 without sending.
     */
    public static int MakeClientSocket(int time, String address, int port) throws IOException {
        int sock = -1;
        if (time >= 10) {
            return -1;
        }
        SendUsb("SC*" + port + "*" + address);
        String data = RecvUsbWait().trim();
        if (data.startsWith("SCD*")) {
            sock = Integer.parseInt(data.substring(4));
        } else {
            return MakeClientSocket(time + 1, address, port);

        }
        return sock;
    }

    public static int MakeHostSocket(int time, int port) throws IOException {
        int sock = -1;
        if (time >= 10) {
            return -1;
        }
        SendUsb("CC*" + port);
        String data = RecvUsbWait().trim();

        if (data.startsWith("CCD*")) {
            sock = Integer.parseInt(data.substring(4));
        } else {
            return MakeHostSocket(time + 1, port);

        }
        return sock;
    }

    /**
     * Sends "CS*<handle>" and returns the number from "CSD*<n>"; the parameter named port carries
     * the socket handle, and retries work as in MakeClientSocket.
     */
    public static int CloseSocket(int time, int port) throws IOException {
        int sock = -1;
        if (time >= 10) {
            return -1;
        }
        SendUsb("CS*" + port);
        String data = RecvUsbWait().trim();
        if (data.startsWith("CSD*")) {
            sock = Integer.parseInt(data.substring(4));
        } else {
            return CloseSocket(time + 1, port);

        }
        return sock;
    }

    /**
     * Requests up to maxlen bytes; an "RDD*<len>" header announces how many bytes follow as
     * CRLF-ended lines, and any other header yields "", which start() treats as end of data.
     */
    public static String RecvData(int sock, int maxlen) throws IOException {
        int slen = 0;
        String buf = "";
        SendUsb("RD*" + sock + "*" + maxlen);
        String tempbuf = RecvUsbWait().trim();

        System.out.println("DATA* " + tempbuf);
        if (tempbuf.startsWith("RDD*")) {

            // Read lines until the announced length is used up; each line also counts its CRLF.
            slen = Integer.parseInt(tempbuf.substring(4));
            while (slen > 0) {
                System.out.println("Waiting for data. Slen: " + slen);
                tempbuf = RecvUsbWait();
                buf += tempbuf + "\r\n";
                // E.g. len 12 with lines "HTTP/1.1" then "" consumes 10 and then 2, reaching 0; if
                // the counts leave slen positive, the loop waits for another line.
                slen -= tempbuf.length() + 2;
                System.out.println("TempBuf:" + tempbuf);
            }
            System.out.println("Done rescv " + buf.length());
            return buf;
        } else {
            return buf;
        }
    }

    /**
     * Sends the data inline as "SD*<handle>*<maxlen>*<data>" and returns the count from "SDD*<n>",
     * or 0 for any other reply.
     */
    public static int SendData(int sock, String buf, int maxlen) throws IOException {
        int sendt = 0;
        SendUsb("SD*" + sock + "*" + maxlen + "*" + buf);
        String tempbuf = RecvUsbWait().trim();
        if (tempbuf.startsWith("SDD*")) {
            sendt = Integer.parseInt(tempbuf.substring(4));
        }
        return sendt;
    }

    public static String GetIP() throws IOException {
        String reip = "0.0.0.0";
        SendUsb("PI");
        String data = RecvUsbWait().trim();
        if (data.startsWith("PID*")) {
            reip = data.substring(4);
        }
        return reip;
    }

    /**
     * Answers true only for a reply of exactly "WPD*1"; other WPD* values give false, and any
     * other reply retries. The limit is checked after the exchange, so the call with time 10 still
     * sends and reads once before returning false.
     */
    public static Boolean GetOnline(int time) throws IOException {
        SendUsb("WP");
        String data = RecvUsbWait().trim();
        if (time >= 10) {
            return false;
        }
        if (data.startsWith("WPD*")) {
            if (data.substring(4).matches("1")) {
                return true;
            }
            return false;
        } else {
            return GetOnline(time + 1);
        }

    }

    /**
     * Echo handshake: blocks until the helper answers one line, whose content is discarded.
     */
    static void WaitForUsbServer() throws IOException {
        SendUsb("EC*ECHO");
        RecvUsbWait().trim();

    }


    public void start() {
        System.out.println("Starting the SimpleProxyServer ...");
        try {
            final ServerSocket serverSocket = new ServerSocket(portNumber, 1);
            final byte[] data = new byte[10_000];
            for (;;) {
                final Socket clientSocket = serverSocket.accept();
                try {
                    final InputStream bis = clientSocket.getInputStream();
                    int n=bis.read(data);
                    System.out.println("N "+n);
                    if (n < 0) {
                        clientSocket.close();
                        continue;
                    }
                    final String browserRequest = new String(data,0,n,StandardCharsets.ISO_8859_1);
                    System.out.println(browserRequest);
                    int start = browserRequest.indexOf("Host: ") + 6;
                    int end = browserRequest.indexOf('\n', start);
                    String host = browserRequest.substring(start, end - 1);
                    int port = 80;
                    if (host.contains(":")) {
                        port = Integer.parseInt(host.substring(host.indexOf(":") + 1));
                        host = host.substring(0, host.indexOf(":"));
                    }
                    System.out.println("Connecting to host "+host+" Port "+port);
                    final int socket = MakeClientSocket(0,host,port);
                    System.out.println("Socket Made"+socket);
                    System.out.println("Forwarding request to server");
                    SendData(socket,browserRequest,n);
                    final OutputStream bos = clientSocket.getOutputStream();
                    System.out.println("Forwarding request from server");
                    do {
                        String bufferS = RecvData(socket,512);
                        n=bufferS.length();
                        System.out.println("Receiving "+n+ " bytes");
                        if(n>0){
                            // Under ISO-8859-1 each char maps back to its original byte, so n
                            // chars are n bytes.
                            bos.write(bufferS.getBytes(StandardCharsets.ISO_8859_1),0,n);
                        }

                    }while (n>0);

                    bos.flush();
                    // The remote handle is closed only on this normal path; an IOException goes
                    // straight to closing the client.
                    CloseSocket(0,socket);
                    clientSocket.close();
                    System.out.println("End of communication");
                } catch (IOException e) {
                    e.printStackTrace();
                    clientSocket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
