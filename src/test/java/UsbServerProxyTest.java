import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsbServerProxyTest {
    @BeforeClass
    public static void start() throws Exception {
        ProxyTestSupport.startProxy(() -> UsbServerProxy.main(new String[0]));
    }

    @Test
    public void forwardsRequestsAtOnce() throws Exception {
        // Ten browsers ask at once, their answers are collected in submission order, and each must
        // be the full page.
        assertEquals(Collections.nCopies(10, ProxyTestSupport.page(80)), ProxyTestSupport.fetchAtOnce(5555, "127.0.0.1", 10));
    }

    @Test
    public void forwardsTheRequestUnchangedToTheHostsPort() throws Exception {
        assertArrayEquals(ProxyTestSupport.request8082, ProxyTestSupport.forwarded(5555));
    }
}
