import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsbServerPCTest {
    @BeforeClass
    public static void start() throws Exception {
        ProxyTestSupport.startProxy(() -> UsbServerPC.main(new String[0]));
    }

    @Test
    public void forwardsRequestsOneAfterAnotherAndAtOnce() throws Exception {
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(8080, "127.0.0.1"));
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(8080, "127.0.0.1"));
        // Each of the two parallel fetches must get the whole page; the web server's 200 ms pause
        // after the status line keeps both connections open together.
        assertEquals(Collections.nCopies(2, ProxyTestSupport.page(80)), ProxyTestSupport.fetchAtOnce(8080, "127.0.0.1", 2));
    }

    @Test
    public void forwardsTheRequestUnchangedToTheHostsPort() throws Exception {
        assertArrayEquals(ProxyTestSupport.request8082, ProxyTestSupport.forwarded(8080));
    }

    @Test
    public void servesAgainWhenABrowserWentAway() throws Exception {
        ProxyTestSupport.closeEarly(8080);
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(8080, "127.0.0.1"));
    }
}
