import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleProxyServerTest {
    @BeforeClass
    public static void start() throws Exception {
        ProxyTestSupport.startProxy(() -> SimpleProxyServer.main(new String[0]));
        // fetch retries the connection until the port listens and then reads to the end, so the
        // tests start only after one full answer has come back.
        ProxyTestSupport.fetch(SimpleProxyServer.portNumber, "127.0.0.1"); // waits until it serves
    }

    @Test
    public void forwardsRequestsOneAfterAnother() throws Exception {
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(5555, "127.0.0.1"));
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(5555, "127.0.0.1"));
    }

    @Test
    public void forwardsTheRequestUnchangedToTheHostsPort() throws Exception {
        assertArrayEquals(ProxyTestSupport.request8082, ProxyTestSupport.forwarded(5555));
    }

    @Test
    public void keepsServingWhenABrowserGoesAway() throws Exception {
        // The first browser sends nothing at all; the second reads one byte and closes with linger
        // zero, which resets the connection.
        ProxyTestSupport.connect(5555).close();
        ProxyTestSupport.closeEarly(5555);
        assertEquals(ProxyTestSupport.page(80), ProxyTestSupport.fetch(5555, "127.0.0.1"));
    }

    @Test
    public void hostSocketAcceptsUntilClosed() throws Exception {
        int id = SimpleProxyServer.MakeHostSocket(0, 8765);
        new Socket("127.0.0.1", 8765).close();
        // CloseSocket must return the id that MakeHostSocket gave, and after that port 8765 must
        // refuse connections.
        assertEquals(id, SimpleProxyServer.CloseSocket(0, id));
        try {
            new Socket("127.0.0.1", 8765).close();
            fail("port 8765 still accepts after CloseSocket");
        } catch (ConnectException expected) {
        }
    }
}
