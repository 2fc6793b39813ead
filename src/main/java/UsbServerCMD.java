import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class UsbServerCMD {
    public static Socket s = null;
    public static DataInputStream dIn;
    public static DataOutputStream dOut;
    public static void main(String[] args) throws IOException {
        s = new Socket("127.0.0.1", 10005);
        dIn = new DataInputStream(s.getInputStream());
        dOut = new DataOutputStream(s.getOutputStream());
        // Must come before the calls below, which read and write only through these static fields.
        SimpleProxyServer.dIn = dIn;
        SimpleProxyServer.dOut = dOut;
        SimpleProxyServer.WaitForUsbServer();
        System.out.println("USBSERVER Online: " + SimpleProxyServer.GetOnline(0));
        System.out.println("USBSERVER IP: " + SimpleProxyServer.GetIP());
    }
}
