/*
 * Starts PKIServer's HTTPS listener and talks to it as a client that trusts only the certificate
 * in PKIServer.cer. Setup builds an SSLContext from a one-entry PKCS12 trust store. post sends a
 * command body, optionally as a browser page with an Origin header. The tests check plain replies,
 * the origin check against the pkiserver.origin property, and how call parses its input.
 */
package frm;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {
	/**
	 * Set once by start and shared by every request.
	 */
	static SSLContext ctx;

	/** POSTs body as the page of that origin (none: not a browser). */
	private static HttpResponse<String> post(String body, String... origin) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("https://localhost:8000/")).POST(HttpRequest.BodyPublishers.ofString(body));
		// With no origin, no Origin header is sent, as from a non-browser client.
		for (String o : origin) r.header("Origin", o);
		return HttpClient.newBuilder().sslContext(ctx).build().send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	@BeforeClass
	public static void start() throws Exception {
		// main must return once listening, and PKIServer.cer must exist by then because it is read
		// next.
		PKIServer.main(new String[0]);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load with nulls gives an empty store to hold the one certificate.
		trust.load(null, null);
		trust.setCertificateEntry("pkiserver", CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream("PKIServer.cer")));
		// The client trusts just that certificate and sends no client key.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trust);
		ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
	}

	@Test
	public void serverAnswersOverHttps() throws Exception {
		// getVersion answers with the bare version and no status prefix.
		assertEquals(System.getProperty("java.version"), post("cmd:getVersion").body());
		assertEquals("0~OK", post("checkserver").body());
	}

	@Test
	public void answersOnlyTheConfiguredPage() throws Exception {
		// Set after the server has started, so the test relies on the property being read per
		// request. It stays set for later tests in the same JVM.
		System.setProperty("pkiserver.origin", "https://portal.example");
		HttpResponse<String> r = post("cmd:HexToBase64,hex:414243", "https://portal.example");
		assertEquals("QUJD", r.body());
		assertEquals("https://portal.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		r = post("cmd:HexToBase64,hex:414243", "https://other.example");
		assertEquals("1~Origin Not Allowed!", r.body());
	}

	@Test
	public void dispatcherUnescapesAndRejects() {
		// %2C, %3A and %0A decode to ",", ":" and a newline, so str becomes "a,b:c\nd". The extra
		// x:1 does not change the result.
		assertEquals(PKIServer.SHA2("a,b:c\nd"), PKIServer.call("cmd:SHA2,str:a%2Cb%3Ac%0Ad,x:1"));
		// Input without "cmd:" gets "Bad Request!", which still carries the 0 status.
		assertEquals("0~Bad Request!", PKIServer.call("hello"));
		assertEquals("1~Unknown Command!", PKIServer.call("cmd:nosuch"));
		assertEquals("0~OK", PKIServer.call("cmd:checkserver"));
	}
}
