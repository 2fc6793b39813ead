import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsbServerPCBetaTest {
    @Test
    public void printsThePageOfWwwGoogleCom() throws Exception {
        ProxyTestSupport.startUsbServer();
        ProxyTestSupport.startWebServer(80); // www.google.com is this machine in stubs/hosts
        String printed = ProxyTestSupport.output(() -> UsbServerPCBeta.main(new String[0]));
        // The expected text includes the status line, headers and non-ASCII byte, all read back as
        // ISO-8859-1.
        assertTrue(printed, printed.contains("Webpage : " + ProxyTestSupport.page(80)));
    }
}
