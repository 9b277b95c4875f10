package frm;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class ServerTest {
	private static String post(SSLContext ctx, String body) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:8000/").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes());
		return new String(c.getInputStream().readAllBytes());
	}

	@Test
	public void serverAnswersOverHttps() throws Exception {
		PKIServer.main(new String[0]);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("pkiserver", CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream("PKIServer.cer")));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		assertEquals(System.getProperty("java.version"), post(ctx, "cmd:getVersion"));
		assertEquals("0~OK", post(ctx, "checkserver"));
	}

	@Test
	public void dispatcherUnescapesAndRejects() {
		assertEquals(PKIServer.SHA2("a,b:c\nd"), PKIServer.call("cmd:SHA2,str:a%2Cb%3Ac%0Ad,x:1"));
		assertEquals("0~Bad Request!", PKIServer.call("hello"));
		assertEquals("1~Unknown Command!", PKIServer.call("cmd:nosuch"));
		assertEquals("0~OK", PKIServer.call("cmd:checkserver"));
	}
}
