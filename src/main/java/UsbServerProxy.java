import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UsbServerProxy
{
  private static String title = "USBSERVERPC v1.0 by Samplefox(Alex B.) 04/17/2011";
  public static Socket s = null;
  public static DataInputStream dIn;
  public static DataOutputStream dOut;
  public static InputStream usbread;
  public static OutputStream usbsend;
  // 1 while a request/response exchange with the USB server is in progress
  private static int usbuse =0;

  
 public static void main(String args[]) throws IOException 
 {
   System.out.println(title);
   usbuse = 0;
   System.out.print("Connecting to USBSERVER .");
   try
   {
     // A connection failure is rethrown, so main stops before any USB command is sent.
     s = new Socket("127.0.0.1", 10005);
     usbread = s.getInputStream();
     usbsend = s.getOutputStream();
    
   }
   catch (IOException e)
   {
     throw e;
   }
   System.out.print(".");
   // Blocks until the server answers the echo command, whose reply is printed between the dots.
   WaitForUsbServer();
   System.out.println(". DONE.");

   System.out.println("USBSERVER Online: "+GetOnline(0));
   System.out.println("USBSERVER IP: "+GetIP());

    try 
    {
      String host = "www.google.com";
      int remoteport = 80;
      int localport = 5555;

      System.out.println("Starting proxy for " + host + ":" + remoteport + " on port " + localport);
      ServerSocket ss = new ServerSocket(localport);

      // Loops forever; an accept failure is logged and the next connection is still accepted.
      while(true) 
      {
        try 
        {
          Socket clientSocket = ss.accept();
          ProxyThreadS cliThread = new ProxyThreadS(clientSocket);
          cliThread.start();
        }
        catch (IOException ioe) 
        {
          System.out.println("Exception encountered on accept. Ignoring. Stack Trace :");
          ioe.printStackTrace();
        }
      }
    }
    catch (Exception e) 
    {
      System.err.println(e);
      System.err.println("Usage: java SimpleProxyServer <host> <remoteport> <localport>");
      return;
    }
 }
 public static void SendUsb(String data) throws IOException
 {
   // ISO-8859-1 maps each char below 256 to one byte, so byte data packed into a String by
   // SendData goes out unchanged.
   usbsend.write(data.getBytes(StandardCharsets.ISO_8859_1));
   usbsend.flush();
 }
 public static byte[] RecvUsb() throws IOException
 {
   byte [] buffer = new byte[10000];
   // Returns whatever one read delivers, at most 10000 bytes, so a reply may arrive split across
   // several calls; RecvData handles this.
   int n = usbread.read( buffer );
   return Arrays.copyOf( buffer, n );
 }
 public static byte[] RecvUsbWait() throws IOException
 {
 // Spins until bytes are available, then reads them.
 while(usbread.available() <= 0)
 {
 }
   return RecvUsb();
 }
 public static synchronized int MakeClientSocket(int time , String address , int port) throws IOException
 {
 while (usbuse == 1)
 {
 }
   usbuse = 1;
   int sock=-1;
   // Attempts are counted in time from the caller's value. Starting from 0, the command is sent at
   // most ten times (time 0 to 9), and the call with time 10 returns -1 without sending.
   if (time >= 10)
   {
     usbuse = 0;
     return -1;
   }
   SendUsb("SC*"+port+"*"+address);
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   // A reply "SCD*3" yields socket number 3. Any other reply clears usbuse and retries with the
   // same arguments.
   if (data.startsWith("SCD*"))
    {
      sock = Integer.parseInt(data.substring(4));
      usbuse = 0;
      return sock;
    }
   usbuse = 0;
   return MakeClientSocket(time + 1 , address , port);
 }

public static synchronized int MakeHostSocket(int time ,  int port) throws IOException
 {
 while (usbuse == 1)
 {
 }
   usbuse = 1;
   int sock=-1;
   if (time >= 10)
   {
     usbuse = 0;
     return -1;
   }
   // Uses the same retry scheme as MakeClientSocket, with the command "CC*port" and the reply
   // "CCD*n".
   SendUsb("CC*"+port);
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   if (data.startsWith("CCD*"))
    {
      sock = Integer.parseInt(data.substring(4));
      usbuse = 0;
      return sock;
    }
   usbuse = 0;
   return MakeHostSocket(time + 1 , port);
 }
public static synchronized int CloseSocket(int time ,  int port) throws IOException
 {
while (usbuse == 1)
 {
 }
   usbuse = 1;
   int sock=-1;
   if (time >= 10)
   {
     usbuse = 0;
     return -1;
   }
   // "CS*port" asks the server to close; the number after "CSD*" is returned.
   SendUsb("CS*"+port);
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   if (data.startsWith("CSD*"))
    {
      sock = Integer.parseInt(data.substring(4));
      usbuse = 0;
      return sock;
    }
   usbuse = 0;
   return CloseSocket(time + 1 , port);
 }

public static synchronized byte[] RecvData(int sock,int maxlen) throws IOException
 {
while (usbuse == 1)
 {
 }
   usbuse = 1;
   int slen = 0;
   String buf = "";
   SendUsb("RD*"+sock+"*"+maxlen);
   byte[] buffer = RecvUsbWait();
   buf = new String( buffer, 0, buffer.length, StandardCharsets.ISO_8859_1 );
   // Keeps reading until the header line ending in CRLF has arrived.
   while (!buf.contains("\r\n"))
   {
     buf += new String( RecvUsbWait(), StandardCharsets.ISO_8859_1 );
   }
   String tempstr = buf.substring( 0, buf.indexOf("\r\n") ).trim();
   System.out.println("DATA* "+tempstr);
   // the reply "RDD*n" is followed by exactly n bytes of data, however the reads split them
   slen = Integer.parseInt( tempstr.substring(4) );
   buf = buf.substring( buf.indexOf("\r\n") + 2 );
   // For example, a header "RDD*5" followed by only "hel" keeps reading until at least five chars,
   // such as "hello", are buffered.
   while (buf.length() < slen)
   {
     buf += new String( RecvUsbWait(), StandardCharsets.ISO_8859_1 );
   }
   // ISO-8859-1 turns each char back into its original byte.
   buffer = buf.getBytes( StandardCharsets.ISO_8859_1 );
   System.out.println("Buffer: "+new String( buffer, 0, buffer.length )+"");
   usbuse = 0;
   return buffer;
 }
 
public static synchronized int SendData(int sock,byte buf[],int maxlen) throws IOException
 {
while (usbuse == 1)
 {
 }
   usbuse = 1;
   int sendt=0;
   System.out.print("DataSend : "+buf.length);
   // The payload follows the third asterisk as raw bytes carried through ISO-8859-1. A reply
   // "SDD*n" gives n, and 0 is returned if the reply has any other prefix.
   SendUsb("SD*"+sock+"*"+maxlen+"*"+new String(buf, StandardCharsets.ISO_8859_1));
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   if (data.startsWith("SDD*"))
    {
      sendt = Integer.parseInt(data.substring(4));
    }
   usbuse = 0;
   System.out.println(" DONE");
   return sendt;
 }
 public static synchronized int SendData(int sock,String buf,int maxlen) throws IOException
 {
while (usbuse == 1)
 {
 }
   usbuse = 1;
   int sendt=0;
System.out.println("DataSend : "+buf.length());
   // Works like the byte-array overload, but the String is sent as given and nothing is printed
   // after the reply.
   SendUsb("SD*"+sock+"*"+maxlen+"*"+buf);
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   if (data.startsWith("SDD*"))
    {
      sendt = Integer.parseInt(data.substring(4));
    }
   usbuse = 0;
   return sendt;
 }
 
 public static synchronized String GetIP() throws IOException
 {
 while (usbuse == 1)
 {
 }
   usbuse = 1;
   // Returned unchanged when the reply lacks the "PID*" prefix.
   String reip = "0.0.0.0";
   SendUsb("PI");
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   if (data.startsWith("PID*"))
   {
      reip = data.substring(4);
    }
   usbuse = 0;
   return reip;
 }
  public static synchronized Boolean GetOnline(int time) throws IOException
 {
 while (usbuse == 1)
 {
 }
   usbuse = 1;
   SendUsb("WP");
   byte[] buffer = RecvUsbWait();
   String data = new String( buffer, 0, buffer.length ).trim();
   System.out.println("ONLINE*"+data);
   // The limit is tested after the reply is read, so the call with time 10 still sends "WP" once
   // before returning false.
   if (time >= 10)
   {
     usbuse = 0;
     return false;
   }
   usbuse = 0;
   if (data.startsWith("WPD*"))
    {
      // "WPD*1" gives true and any other "WPD*" value, such as "WPD*0", gives false; a reply
      // without that prefix retries.
      if (data.substring(4).matches("1"))
        return true;
      else
        return false;
    }
   return GetOnline(time + 1);
 }
  public static synchronized void WaitForUsbServer() throws IOException
 {
 while (usbuse == 1)
 {
 }
   usbuse = 1;
   // Only the reply is printed; its content is not checked.
   SendUsb("EC*ECHO");
   byte[] buffer = RecvUsbWait();
   String temp = new String( buffer, 0, buffer.length ).trim();
   System.out.print(temp);
   usbuse = 0;
 }
}
