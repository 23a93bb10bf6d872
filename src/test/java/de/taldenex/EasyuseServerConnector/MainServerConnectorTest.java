/*
 * Tests MainServerConnector against a fake server on the loopback port. Each serve call binds the
 * port and starts a thread that reads one length-prefixed UTF request, stores it in the request
 * future and writes back the given reply. The test then calls the connector, compares its text
 * with the messages bundle and checks the sent request through request(). The @After method closes
 * the socket so the next test can bind the port again.
 */
package de.taldenex.EasyuseServerConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MainServerConnectorTest {

    static {
	// Points the local address at this machine before MainServerConnector loads.
	System.setProperty("easyuse.server.local", "127.0.0.1");
    }

    /**
     * Expected texts are read from the messages bundle rather than written out, so the assertions
     * follow whatever wording the bundle has.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle
	    .getBundle("messages");
    private ServerSocket server;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty future; complete
     * on a finished future is ignored, so after two serve calls it keeps the first request.
     */
    private final CompletableFuture<String> request = new CompletableFuture<>();

    // Plays the update server on 127.0.0.1:36963 for one connection.
    private void serve(String reply) throws IOException {
	// A second bind on 36963 before close fails, which is why tests call stopServer between serve
	// calls.
	server = new ServerSocket(36963, 1, InetAddress.getLoopbackAddress());
	new Thread(() -> {
	    try (Socket s = server.accept()) {
		// readUTF expects the two-byte length prefix that writeUTF writes, so the request has to
		// arrive in that framing to be read.
		request.complete(new DataInputStream(s.getInputStream()).readUTF());
		new DataOutputStream(s.getOutputStream()).writeUTF(reply);
	    } catch (IOException ex) {
		// request() then fails at once with this error wrapped in an ExecutionException instead of
		// waiting for the timeout.
		request.completeExceptionally(ex);
	    }
	}).start();
    }

    private String request() throws Exception {
	// Throws TimeoutException if no request arrived within five seconds.
	return request.get(5, TimeUnit.SECONDS);
    }

    @After
    public void stopServer() throws IOException {
	// Null when a test never called serve, as in noServerGivesNotAvailableMessages.
	if (server != null) {
	    server.close();
	}
    }

    @Test
    public void checkForUpdatesReportsOutdatedVersion() throws Exception {
	serve("124");
	assertEquals(MESSAGES.getString("version_outdated") + " (124)",
		MainServerConnector.checkForUpdates("MyApp v1.2.3"));
	// The title "MyApp v1.2.3" is sent as the lower-case name myapp and version 123; the reply 124
	// is above 123, so the outdated text carries the server's number.
	assertEquals("getprogramversion myapp 123", request());
    }

    @Test
    public void getLatestVersionNoReturnsServerNumber() throws Exception {
	serve("124");
	assertEquals(124, MainServerConnector.getLatestVersionNo("MyApp", 123));
	assertEquals("getprogramversion myapp 123", request());
    }

    @Test
    public void readsNameAndVersionFromTitle() {
	assertEquals("MyApp", MainServerConnector.getProgramName("MyApp v1.2.3"));
	assertEquals(123, MainServerConnector.getVersionNumber("MyApp v1.2.3"));
    }

    @Test
    public void reportBugIsSaved() throws Exception {
	serve("ok");
	assertEquals(MESSAGES.getString("bugreport_saved"),
		MainServerConnector.reportBug("It crashes on start"));
	assertEquals("bugreport It crashes on start", request());
    }

    @Test
    public void checkForUpdatesComparesVersions() throws Exception {
	serve("123");
	assertEquals(MESSAGES.getString("version_up_to_date") + " (123)",
		MainServerConnector.checkForUpdates("MyApp", "123"));
	stopServer();
	serve("124");
	// Here the parentheses hold the local 200, not the server's 124, because the local version is
	// ahead.
	assertEquals(MESSAGES.getString("version_forward") + " (200)",
		MainServerConnector.checkForUpdates("MyApp", "200"));
    }

    @Test
    public void serverErrorsGiveTheirMessages() throws Exception {
	// Upper-case ERR gives the busy text, while lower-case err below makes getLatestVersionNo
	// throw an IOException with that text.
	serve("ERR");
	assertEquals(MESSAGES.getString("server_busy"),
		MainServerConnector.checkForUpdates("MyApp", "123"));
	stopServer();
	serve("err");
	try {
	    MainServerConnector.getLatestVersionNo("MyApp", 123);
	    fail("no IOException on err");
	} catch (IOException ex) {
	    assertEquals(MESSAGES.getString("server_busy"), ex.getMessage());
	}
	stopServer();
	// Upper-case OK is not the "ok" that reportBugIsSaved gets, so it counts as an error reply.
	serve("OK");
	assertEquals(MESSAGES.getString("bugreport_error"),
		MainServerConnector.reportBug("It crashes on start"));
    }

    @Test
    public void noServerGivesNotAvailableMessages() {
	// Nothing listens on the port here, and the two calls give different texts for that case.
	assertEquals(MESSAGES.getString("out_of_service"),
		MainServerConnector.checkForUpdates("MyApp", "123"));
	assertEquals(MESSAGES.getString("server_not_available"),
		MainServerConnector.reportBug("It crashes on start"));
    }
}
