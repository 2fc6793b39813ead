import static org.junit.Assert.assertThrows;

import java.net.ConnectException;
import org.junit.Test;

/** The programs while nothing listens on 127.0.0.1:10005. */
public class WithoutUsbServerTest {
    @Test(timeout = 10000)
    public void programsStopWithTheConnectionError() throws Exception {
        SimpleProxyServer.main(new String[0]); // prints the error and returns without serving
        assertThrows(ConnectException.class, () -> UsbServerPCBeta.main(new String[0]));
    }
}
