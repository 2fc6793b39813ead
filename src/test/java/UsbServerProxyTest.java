import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsbServerProxyTest {
    @BeforeClass
    public static void start() throws Exception {
        ProxyTestSupport.startUsbServer();
        ProxyTestSupport.startWebServer(80);
        ProxyTestSupport.startWebServer(8081);
        ProxyTestSupport.daemon(() -> UsbServerProxy.main(new String[0]));
    }

    @Test
    public void forwardsRequestsAtOnce() throws Exception {
        assertEquals(Collections.nCopies(10, ProxyTestSupport.page(80)), ProxyTestSupport.fetchAtOnce(5555, "127.0.0.1", 10));
    }

    @Test
    public void hostLineNamesThePort() throws Exception {
        assertEquals(ProxyTestSupport.page(8081), ProxyTestSupport.fetch(5555, "127.0.0.1:8081"));
    }
}
