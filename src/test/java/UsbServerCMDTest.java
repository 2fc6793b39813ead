import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsbServerCMDTest {
    @Test
    public void printsOnlineAndIp() throws Exception {
        ProxyTestSupport.startUsbServer();
        String printed = ProxyTestSupport.output(() -> UsbServerCMD.main(new String[0]));
        assertTrue(printed, printed.contains("USBSERVER Online: true"));
        assertTrue(printed, printed.contains("USBSERVER IP: " + UsbServer.ip()));
    }
}
