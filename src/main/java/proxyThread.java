import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

class proxyThread extends Thread
{
  private Socket incoming;
  private BufferedReader inFromServer = null;
  private OutputStreamWriter outWriter = null;

    proxyThread(Socket in)
    {
      incoming = in;
      try
      {
        inFromServer = new BufferedReader(new InputStreamReader(incoming.getInputStream()));
        outWriter = new OutputStreamWriter(incoming.getOutputStream());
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
      try
      {
       address = inFromServer.readLine();
      }
        catch (IOException e)
        {
         e.printStackTrace();
        }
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
        address = inFromServer.readLine();
       }
       catch (IOException e)
       {
        e.printStackTrace();
        address = null;
       }
      }
      try
      {
       UsbServerPC.GETPAGE(outWriter, host, 80, request + "\r\n");
       incoming.close();
      }
      catch (IOException e)
      {
       e.printStackTrace();
      }
    }
}
