/*
 * Handles one browser connection. It reads the HTTP request header lines up to the blank line or
 * end of stream, keeps them as a CRLF-joined request and takes the target from the Host header. It
 * then hands host, port, the request and the client's writer to UsbServerPC.GETPAGE before closing
 * the socket. Both streams use ISO-8859-1, so bytes pass one-to-one as chars.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class proxyThread extends Thread
{
  private Socket incoming;
  private BufferedReader inFromClient = null;
  private OutputStreamWriter outWriter = null;

    proxyThread(Socket in)
    {
      incoming = in;
      try
      {
        inFromClient = new BufferedReader(new InputStreamReader(incoming.getInputStream(), StandardCharsets.ISO_8859_1));
        outWriter = new OutputStreamWriter(incoming.getOutputStream(), StandardCharsets.ISO_8859_1);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    @Override
    public void run()
    {
      String address = "";
      String request = "";
      String host = "";
      int port = 80;
      try
      {
       address = inFromClient.readLine();
      }
        catch (IOException e)
        {
         e.printStackTrace();
        }
      // A read failure sets address to null, which ends the loop with the headers read so far.
      while (address != null && address.length() > 0)
      {
       System.out.print(address);
       request += address + "\r\n";
       if (address.startsWith("Host: "))
       {
        host = address.substring(6);
       }
       try
       {
        address = inFromClient.readLine();
       }
       catch (IOException e)
       {
        e.printStackTrace();
        address = null;
       }
      }
      if (host.contains(":"))
      {
       // "Host: localhost:8080" gives host "localhost" and port 8080; without a colon, port stays
       // 80.
       port = Integer.parseInt(host.substring(host.indexOf(":") + 1));
       host = host.substring(0, host.indexOf(":"));
      }
      try
      {
       // The extra CRLF restores the blank line that ends the header block, which readLine
       // dropped.
       UsbServerPC.GETPAGE(outWriter, host, port, request + "\r\n");
       incoming.close();
      }
      catch (IOException e)
      {
       e.printStackTrace();
      }
    }
}
