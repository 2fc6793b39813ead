import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class UsbServerPCBeta {
     private static String title = "USBSERVERPC v1.0 by SampleDev(Pat Q.) 04/17/2011";
	 public static Socket s = null;
     public static DataInputStream dIn;
     public static DataOutputStream dOut;
     public static void main(String[] args) throws IOException {




			System.out.println(title);
			System.out.print("Connecting to USBSERVER .");
			 try {
				 s = new Socket("127.0.0.1", 10005);
		         dIn = new DataInputStream(s.getInputStream());
		         dOut = new DataOutputStream(s.getOutputStream());
			 } catch(IOException e){
				 throw e;
			 }
				System.out.print(".");
			 WaitForUsbServer();
		System.out.println(". DONE." );
		System.out.println("USBSERVER Online: " + GetOnline(0));
     	System.out.println("USBSERVER IP: " + GetIP());

     	String data = "GET /index.html HTTP/1.1\r\n" +
		                        "User-Agent: HTTPGrab\r\n" +
		                        "Accept: text/*\r\n" +
		                        "Connection: close\r\n" +
		                        "Host: www.google.com \r\n" +
		                        "\r\n";
        String webpage = GetWebPage("www.google.com", 80, data);
		System.out.print("Webpage : " + webpage);

	    }

		public static void SendUsb(String data) throws IOException{
			// getBytes() uses the platform default charset, so non-ASCII text can encode
			// differently than under SimpleProxyServer's ISO-8859-1.
			dOut.write(data.getBytes());
			dOut.flush();

		}
		public static String RecvUsb() throws IOException{


			for(int timeout = 1000;timeout >= 0; timeout--){
				if(dIn.available() > 0){
					return dIn.readLine();
				}
			}

	        return "";
		}
		public static String RecvUsbWait() throws IOException{

			return dIn.readLine();
		}

		/**
		 * Retries on any reply other than "SCD*<n>" and gives up with -1 at time 10.
		 */
		public static int MakeClientSocket(int time,String address,int port) throws IOException{
			int sock = -1;
			if(time >= 10){

				return -1;
			}
			SendUsb("SC*" + port + "*" + address);
			String data = RecvUsbWait().trim();
			 if(data.startsWith("SCD*")){
				 sock = Integer.parseInt(data.substring(4));
			 } else {
				 return MakeClientSocket( time + 1,address, port);

			 }
			 return sock;
		}
		public static int MakeHostSocket(int time,int port) throws IOException{
			int sock = -1;
			if(time >= 10){

				return -1;
			}
			SendUsb("CC*" + port);
			String data = RecvUsbWait().trim();

			 if(data.startsWith("CCD*")){
				 sock = Integer.parseInt(data.substring(4));
			 } else {
				 return MakeHostSocket( time + 1,port);

			 }
			 return sock;
		}
		public static int CloseSocket(int time,int port) throws IOException{
			int sock = -1;			if(time >= 10){

				return -1;
			}
			SendUsb("CS*" + port);
			String data = RecvUsbWait().trim();
			 if(data.startsWith("CSD*")){
				 sock = Integer.parseInt(data.substring(4));
			 } else {
				 return CloseSocket( time + 1,port);

			 }
			 return sock;
		}
		/**
		 * Reads lines until the announced RDD* length is used up, counting two CRLF bytes per
		 * line; e.g. "RDD*7" followed by "hello" ends after one line.
		 */
		public static String RecvData(int sock,int maxlen) throws IOException{
			int slen = 0;
			String buf = "";
			SendUsb("RD*" + sock + "*" + maxlen);
			String tempbuf = RecvUsbWait().trim();
			if(tempbuf.startsWith("RDD*")){
				slen = Integer.parseInt(tempbuf.substring(4));
				while(slen > 0){
					tempbuf = RecvUsbWait();
					buf += tempbuf + "\r\n";
					slen -= tempbuf.length() + 2;
				}
			} else {
				return buf;
			}
			return buf;
		}
		public static int SendData(int sock,String buf,int maxlen) throws IOException{
			int sendt = 0;
			SendUsb("SD*" + sock+"*"+maxlen+"*"+buf);
			// The reply is checked without trim(), so the SDD* prefix must start the line.
			String tempbuf = RecvUsbWait();
			if(tempbuf.startsWith("SDD*")){
				sendt = Integer.parseInt(tempbuf.substring(4));
			}
			return sendt;
		}

		public static String GetIP() throws IOException{
			String reip = "0.0.0.0";
			SendUsb("PI");
			String data = RecvUsbWait().trim();
			if(data.startsWith("PID*")){
				reip = data.substring(4);
			}
			return reip;
		}

		/**
		 * Returns true only for exactly "WPD*1"; the call with time 10 still performs one exchange
		 * before returning false.
		 */
		public static Boolean GetOnline(int time) throws IOException{
			SendUsb("WP");
			String data = RecvUsbWait().trim();
			if(time >= 10){
				return false;
			}
			if(data.startsWith("WPD*")){
				if(data.substring(4).matches("1")){
					return true;
				} else {
					return false;
				}
			} else {
				return GetOnline(time + 1);
			}

		}

		private static void WaitForUsbServer() throws IOException{
			SendUsb("EC*ECHO");
			RecvUsbWait();

		}
		private static String GetWebPage(String address, int port, String data) throws IOException{

            int sock = MakeClientSocket(0, address, port);
            SendData(sock,data,data.length());
            String webpage = "";
            String buffer = "";
            Boolean more = true;
            // Stops at the first empty RecvData result, which also covers a reply without the RDD*
            // prefix.
            while(more){
            	buffer= RecvData(sock,1024);
            	if(buffer.length() > 0){
            		webpage+= buffer;
            	} else {
            		more = false;
            	}
            }
            CloseSocket(0,sock);
            return webpage;
		}
		/**
		 * Uses the polling RecvUsb, so a slow reply yields "" and the result stays -1; a "CAD*<n>"
		 * reply gives the accepted connection's handle.
		 */
		private static int AcceptClient(int sock) throws IOException{
			int ac = -1;
			SendUsb("CA*" + sock);
			String c = RecvUsb();
			if(c.startsWith("CAD*")){
				ac = Integer.parseInt(c.substring(4));
			}
			return ac;
		}
		/**
		 * Opens a listening socket on port and waits for one client, then loops forever, reading
		 * up to 512 bytes and sending the same text back through the listening handle.
		 */
		private static void MakeServerHost(int port) throws IOException{
			int socket = MakeHostSocket(0,port);
			AcceptClient(socket);
			String data = "";

			while (true){
				data =  RecvData(socket,512);
				System.out.print(data);
				SendData(socket,data,data.length());

			}


		}
}
