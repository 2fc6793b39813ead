import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class UsbServerCMD {
    public static Socket s = null;
    public static DataInputStream dIn;
    public static DataOutputStream dOut;
    public static void main(String[] args) {
        throw new Error("Unresolved compilation problems: \n\tThe method WaitForUsbServer() is undefined for the type UsbServerCMD\n\tThe method GetOnline(int) is undefined for the type UsbServerCMD\n\tThe method GetIP() is undefined for the type UsbServerCMD\n");
    }
}
