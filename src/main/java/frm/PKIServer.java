/*
 * Runs a local HTTPS service on port 8000 that turns POSTed command strings into certificate,
 * signing, encryption and file operations, and answers most commands with a "flag~data" string
 * where 0 marks data and 1 marks an error. PkiHandler reads the body into the shared static
 * QueryString. call() checks that the body starts with "cmd:", pulls parameters through getValue
 * and dispatches on the command name, and Write sends the result and clears QueryString. Keystores
 * come from PKCS12 files, the OS certificate store, or PKCS#11 token slots registered as SunPKCS11
 * providers. Static fields carry state between requests: the last PFX, alias and PIN, the slot
 * list, an AES session, application and form hashes, and two 16-slot chunk buffers for large PDFs.
 */
package frm;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Extends JFrame, but init is the only instance method that starts anything; main creates one
 * instance to call it, and nearly every other member is static and shares the static fields below.
 */
public class PKIServer extends JFrame {
/**
 * Set by main. os is reduced to "windows", "mac" or "linux" when the OS name contains one of them;
 * otherwise it keeps the full lower-case name, which the path-building methods then reject as not
 * supported.
 */
public static String version,os,userhome;
/**
 * Comma-separated slot ids last loaded by getKeyStoreET. A substring search against the current
 * slots uses it to decide whether the token providers must be registered again.
 */
public static String slotList = "";
/**
 * PFX path or Base64 content last used successfully; SignPDF and XMLSign reuse it when no certFile
 * is passed.
 */
private static String lastPFX = "";
/**
 * Alias remembered after a private key loads in Crypt or after a successful XMLSign. Crypt,
 * PKCS7Sign and XMLSign try it before asking the user. resetLastAlias clears it, and so do key or
 * certificate failures in the signing methods.
 */
public static String lastAlias = "";
/**
 * Password of the keystore loaded last. Each getKeyStore call clears it first, and key or
 * certificate failures clear it too.
 */
private static String devicePin = "";
private static boolean canSet = true;
/**
 * Becomes true once getKeyStoreET has loaded a token keystore; the hasPKCS11 command reports it.
 */
private static boolean pkcs11ok = false;
/**
 * Hex AES key for the StartSession, EncryptData, EndSession sequence; a usable session key is
 * exactly 32 hex characters (16 bytes).
 */
private static String sessionKey ="";
/**
 * Encryption certificate whose public key wraps sessionKey in EndSession.
 */
private static X509Certificate sessionCertificate=null;
/**
 * Hex DER encoding and SHA-1 thumbprint of the certificate used in the last successful SignPDF or
 * XMLSign, returned by getSignerCertificate and getSignerThumbprint.
 */
private static String SignerCertificate = "";
private static String SignerThumbPrint = "";
/**
 * Directory of the last successful doWriteFile; writeFile uses it when no directory is given, and
 * any write failure clears it.
 */
private static String lastDir = "";
/**
 * Path last picked in SelectFile; ReadFile accepts a path containing separators only if it equals
 * this value exactly.
 */
private static String lastFile = "";
/**
 * Upper bound in bytes for a PDF that SignPDF reads from disk; PDFs passed as Base64 data are not
 * checked against it.
 */
private static int MAXPDFSIZE=32000000;
/**
 * Sixteen slots that receive incoming Base64 PDF chunks (setData); SignedData holds the outgoing
 * signed chunks written by SignPDF and read back once each by getSignedData.
 */
private static String[] Data=new String[16];
private static String[] SignedData=new String[16];
/**
 * Registers the root certificate on Windows, then builds a TLS context in which the embedded
 * PKCS12 bundle serves as both the server key and the trust material, and binds it to port 8000 on
 * every local address. Any failure is logged and the method returns without a running server.
 */
public void init(){
		System.out.println("Initializing PKIServer...");
		doLog("Initializing PKIServer...");
		if (os.equals("windows")) installRootCert();
		String certPass ="pkiserver";
		String base64cert =
				"MIIKKgIBAzCCCdQGCSqGSIb3DQEHAaCCCcUEggnBMIIJvTCCBbQGCSqGSIb3DQEHAaCCBaUEggWhMIIFnTCCBZkGCyqGSIb3DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFG+BcH6kKe2cLCH2TRFKJ0qGYvPOAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ0GEwifuWIVzM2I2Y0NiyAgSCBNCd/NTY9V20d62xsiCujGBUxWy0eRqRih66VqBVO5PPF9ul5eD4orerd/vUKq8XKOw6oHPrhttZb6AQFwCcY3Jo8TJycSPA9PDDX8UIxGv7hMk3/qAVmKeSliICsPo1J1Gb+oRKPk4ike01f0/sfoLCYHf/JOmDjSzjmzbtV718VQiK6WFFR+PqLzVRjiDwzVHIdq6wtyMCxYJoGe80EwJCO7MkwR0bd8xBaO1AAT6jAb9f42r/p4+pmjogRXHPr2p9U6jyUrFAouRSx4H/AAn9nfH4vBb/QZmQ8whec3NQStkPsEF2oH9z2wvhFJQjJji/e1iYgzwJPY+VGWZdXqnZAI54H2CzoVpHfU4CE3DTHP1pFkqVyaK03LN+dX/lVgaW9h1Boj2BVTi9Uekf+tIPz8E94PUJQv4O/+RGPnC3K3Q7f/JMohP6sKQm5LsBV4F0w7k95zf4Kca5phn92Cs2+Jcy/LOz3M02u0w5zEVr9cSRCRtXxbGwJ3Ddf/faLCpShVB2bI8QvNqaRe4Err7dhKmCXrdO8Yx7aw1vGGMEEDZiwugAvbmgcyBID2/brTy2KhiB/8wRDcTMVFNBe3sDCnes6IJkg/OM97/TuouWeUYMUDGm5aMCHK8TPzdm5fSU9VXFb+k/1Lr5QKahDgKaHY8WisFEhIiEldHyBojcySHyb556skG+9ig9o4qGjywGmBbOqD/p6+gKFsZVCXd90b+CdhkB494ZwYrNtZ8xIJx6EsHTc2rxxdpzCfLvgmRqmAk3ayf57t9IProBIj1zcV43M+WRQ5+l5oPr7CCJqvEJND5pkHyEx26tF9OvFmgMM+7aCPs0jsANN3J885dSQkUyPeuj28ZJMKkrD6j2QwdjSJKy74Uz6+Ax+SJzYWfJXA0lW8J3T1bX6Fo6I4TrZPtJhloFCY6B3ZubzrrprsCQbih72/BWa8KHMqir3nUkA0Eesdwkoayq3IEDZEzsCRAuyzuLeSCG9J/aXCAT//CpZbTkAO9qX8hNtNG5jkXn08de4ysaLD+7dVt/QqJGWbSfjHWAejtFddYhE+AIKAJ1p2KVqpZG7GSgaJWmc8q7jO0xcaMTdh/XyJzFGxupv+QhYm6aXfCGV+BtK1CdqFXNuPPQckZ98v4GIcGFEs0l72f4z0034RcEi2DeBubZLPtuzed3quDLYy/ApWSKZ2bQYLut+whwIYbbOlUWIJXms5LA4+YfdPTJ3oRpEouBUWpAqufq2lxMjv50/6MybHlUqIj0JRCHWOoOyVHlI35nPK1DUFYVBZWr3xXi/5oYLx2cFqRUlpAiPnR4m7XkuD4KTcmezUn8+FvA/JQPpOCLeomUQusOUD0kMFGnJ2DPntqnjKt+IoCEq9zySQ70nhcc4r+3ilMQtAbyqD5C16aNfX+ufxsE2L2CYzWCiC8G1QEBiFTtKYxXtRCVnR/nNoIDDZyTICgFhWUOikqs5xEnLN7zAHwr8Otr+SHN1Q6fu55w7tAsiQmApk8qg3+PLBnp2USLklGQAwMH3BTkCCKyGy6bUSK/Xj5ExaC801aFdXR+p9V+4dnk+KfCpbu6jz+sAfY4D4F4IEm0u+PwSBms4fEb8FYsXFshR4QIq4Ygf3LiLbezPe4d8Ki2AgkBoDFGMCEGCSqGSIb3DQEJFDEUHhIAcABrAGkAcwBlAHIAdgBlAHIwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzQwNTE0NTQ2NjCCBAEGCSqGSIb3DQEHBqCCA/IwggPuAgEAMIID5wYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBS3RPsIzMIBxc7JOl+6TnH/7PArjQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEDZ8nva7kmt0VjbT/oP0QgqAggNwNtOanWulNx1Rf34rbObgJBQefFlnib5mf784DqubVhFhbUmoffQbC5lWMwfNyEkcDm5hycm4Uoa+MZ66nwjcegOR3+wS3GwEY/wKOVrIyJOewpXP39xhBrZvQKFpHZNL4qBG6+rQdGz9hPQB3AyIYFYvNmdV1BL0p/WkywrTOHpa6mRTphUUYeMOOOWLdr6Gz7+qKuFBjer1W+JSzk3skImHcFyqKmn5o/Ls0/kes7RdXr9yi+O2gp0MH94weRIE4LdG2SI38ZFf4qbhvLDydfY3xvfAvf+pOxEjB6TPrKbekeqOg2Gl1bu5Va8BiL+DjELB/G8+rOIoXIxfY1G2qe6o2QZSdsD9P06eBM4GryAwP1a902omrOhHVFldmm3MJ6D8REiwSA+fgVSIEVU0kz79TW7Za9luUJVDMN9xi1V/6usiDWFrQXC2WcjJykSB3Jtmtl6j380CeL16DSa/g1R1ByvXzzPMo37ritwexpTcw+0F0kwfHXBwx4mpwofrsjVEEZBgEAaWUkrI1FuWg4wlrE+csOVA1Ft2tedZoqyIMwa2AgQ3PQRG2rNFZ3HxWeBa5zVjyBRPS4g5OamFWJ1eECnnffuwPK65KfcWEuVL7/vUUNC1icsEahVTVHX1WzSY5Fg+br9q+PPk6TWUfH4k+VJbFUibLjaKpsIJmOk9OOdx9JDMBbH/kLjlaaqlcFtijzecnakcVVxrGsKeAkKhdREMu5Qxj2EgZY1wweV59tjt3HZgGq7FMekmPOylOAshP4IyuXMsaEmYw6Qu60zeWMMOvhJWiuNjMCCOXtZlf2JpiZAASgJcHs0wXD+dAxldo5JshhiF0w6uGHjM1kZyFEKo7rUoYVzdm3o5E25EiflnV72LgOWnNhaGoHzkqeAGYVEwe4coowhUusMsNDoCpunHDOiA/ZtMUNuTvgYoPEoBvtcndFRfUL7q1G2Ot3ym45hZT5xu3mQwl4iJW1wNpXNw/IbegkHAO1+h3c/TvR0Kjo1I8nOIiGGTi2wHAeAIOITYtJ6MB8x3qeptAuqWurpiom680HA/JwDijt4oDybgB+PTwOtULNobLG3ydZ/sWp9XwAM/p/mW+5ptjnUgBiW78vwAiW0pLQFJEbq+98OqKSfhrTimc4tXrZ4HDIwoaYo7RJwDPqJIZgCQbTBNMDEwDQYJYIZIAWUDBAIBBQAEICW08jMyThEZOPkGfORICacMNmvMK3XP2PV3aSVk30sFBBRtQCmeOy6cgw26ua6r+fDkLHvnUgICJxA=";
		try{
			HttpsServer server = HttpsServer.create(new InetSocketAddress(8000), 0);
			char[] password = certPass.toCharArray();
			char[] storePassword = certPass.toCharArray();
			// The bundle is Base64 text decoded in memory, so no keystore file has to sit next to
			// the program.
			byte[] certBytes = javax.xml.bind.DatatypeConverter.parseBase64Binary(base64cert);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(certBytes), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, storePassword);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);
			// Kept in the instance field so the anonymous configurator below can create an engine
			// from it each time it runs.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// configure is called for each new HTTPS connection. It offers the suites and
			// protocols the engine enables by default and never asks the client for a certificate.
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				public void configure (HttpsParameters params) {
					try{
						SSLEngine engine = sslContext.createSSLEngine();
						params.setNeedClientAuth(false);
						params.setCipherSuites(engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());

						// Set the SSL parameters
						SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
						params.setSSLParameters(sslParameters);
					} catch(Exception ex) {
						ex.printStackTrace();
						doLog("Failed to create HTTPS server");
					}
				}
			});
			// Every path goes to PkiHandler. With a null executor the server runs handlers on the
			// thread created by start(), one exchange at a time, and the shared static QueryString
			// relies on that.
			server.createContext("/", new PkiHandler());
			server.setExecutor(null);
			server.start();
			Thread.sleep(3000);
			System.out.println("Server Started on port 8000");
			doLog("Server Started on port 8000");
		} catch (Exception e) {
			doLog(e.getMessage());
			e.printStackTrace();
		}
}
/**
 * Runs the Windows certutil tool through cmd to add PKIServer.cer from the working directory to
 * the Root store. exec returns without waiting for the command, and the one-second sleep only
 * gives it time. Neither the exit code nor the output is read, so "done" is logged even when
 * certutil fails.
 */
public void installRootCert() {
	String rcert=System.getProperty("user.dir")+"/PKIServer.cer";
	String scmd="certutil -addstore \"Root\" \""+rcert+"\"";
	System.out.print("Adding root Certificate to Store...");
	doLog("Adding root Certificate to Store...");
	try {
	Runtime.getRuntime().exec("cmd /c "+scmd);
	Thread.sleep(1000);
	System.out.print("done.\n");
	doLog("done.\n");
	}
	catch (Exception ex) {
		doLog("\nERROR: "+ex.getMessage());
		ex.printStackTrace();
		return;
	}
}
/**
 * Normalizes the OS name, empties both chunk buffers and starts the server through a fresh
 * instance; a failure in the first part is logged and the server still starts.
 */
public static void main(String[] args) throws Exception {
	try {
		version=System.getProperty("java.version");
		userhome=System.getProperty("user.home");
		os=System.getProperty("os.name");
		os=os.toLowerCase();
		if(os.indexOf("windows") >= 0) os="windows"; else
		if(os.indexOf("mac") >= 0) os="mac"; else
		if(os.indexOf("linux") >= 0) os="linux";
		for(int i=0;i<16;i++){
			SignedData[i]=null;
			Data[i]=null;
		}
	} 
	catch(Exception e) {
		System.out.print("Exception: " + e.getMessage());
		doLog("Exception: " + e.getMessage());
	}
	QueryString="";
	new PKIServer().init();
}
private static String QueryString="";
private SSLContext sslContext=null;

/**
 * Always sends status 200, so callers read success or failure from the leading "0~" or "1~".
 * Clearing QueryString first keeps the next request from seeing this one's parameters. The
 * allow-origin header echoes the pkiserver.origin system property and is left out when that
 * property is unset. The body is encoded in the platform default charset.
 */
private static void Write(HttpExchange t,String response) {
	QueryString="";
	Headers h=t.getResponseHeaders();
        if (System.getProperty("pkiserver.origin")!=null) h.add("Access-Control-Allow-Origin",System.getProperty("pkiserver.origin"));
	try{
		byte[] bytes=response.getBytes();
		t.sendResponseHeaders(200, bytes.length);
		OutputStream os = t.getResponseBody();
		os.write(bytes);
		os.close();
	} catch (Exception e) {
		doLog("\nException: "+e.getMessage());
	}
}

// query string is a comma separated list of key:value pairs
private static String getValue(String key) {
	// Returns "" when there is no query or no key. A key must follow a comma or open the string,
	// so "xstr:abc" does not satisfy key str. Example: with "cmd:MD5,str:abc", ",str:" is found at
	// index 7, i0 becomes 8, start is 8+1+3=12, and with no later comma the value is "abc".
	if (QueryString==null || QueryString.isEmpty()) return "";
	if (key==null || key.isEmpty()) return "";
	int i0=QueryString.indexOf(","+key+":");
	if (i0<0) {
		i0=QueryString.indexOf(key+":");
		if (i0!=0) return "";
	} else i0++;
	int start=i0+1+key.length();
	int end=QueryString.indexOf(',',start);
	String val;
	if (end<0) val=QueryString.substring(start);
	else val=QueryString.substring(start,end);
	// Escapes are undone only after the value is cut out, which lets values carry commas, colons
	// and newlines as %2C, %3A and %0A without breaking the split. A ",key:" match wins over a key
	// at position 0, so "cmd:x,cmd:y" yields "y" for cmd.
	return val.replaceAll("%2C",",").replaceAll("%3A",":").replaceAll("%0A","\n");
}

/**
 * Inner handler created once in init. It checks the origin and the input, then hands the body to
 * call() through QueryString.
 */
class PkiHandler implements HttpHandler {
public void handle(HttpExchange t) throws IOException {
	String requestMethod = t.getRequestMethod();
	Headers requestHeaders = t.getRequestHeaders();
	String origin=requestHeaders.getFirst("Origin"); // a browser's page: only the one set at the start
	// A request carrying an Origin header passes only when that header equals the pkiserver.origin
	// property. When the property is unset, every request with an Origin is refused, while clients
	// that send no Origin are not checked here.
	if (origin!=null && !origin.equals(System.getProperty("pkiserver.origin"))) {
		Write(t,"1~Origin Not Allowed!");
		return;
	}
	InputStream is;
	QueryString="";
	// Only POST bodies are read; any other method leaves QueryString empty and gets "No Input!?".
	if("POST".equalsIgnoreCase(requestMethod)) {
	is = t.getRequestBody();
	if (is==null) {
		Write(t,"Read Error!?");
		return;
	}
	try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buf[] = new byte[4096];
		// Collects the whole body before decoding it with the platform charset; a read error
		// empties QueryString, so the request ends as "No Input!?".
		for (int n = is.read(buf); n > 0; n = is.read(buf)) {
			baos.write(buf, 0, n);
		}
		QueryString = new String(baos.toByteArray());
    } catch (Exception ex) {
      QueryString="";
    } finally {
      is.close();
    }
	}
	if (QueryString==null || QueryString.isEmpty()){
		Write(t,"No Input!?");
		return;
	}
	// A body of exactly "checkserver" is a liveness probe, answered before call() checks for
	// "cmd:".
	if (QueryString.equals("checkserver")){
	    Write(t,"0~OK");
	    return;
    } 
	Write(t,call());

}}

/**
 * Entry point for in-process callers. It installs qstr as QueryString, refreshes the OS and home
 * values and runs the same dispatcher as HTTP requests, turning any exception into "1~message".
 */
public static String call(String qstr) {
	if (qstr==null || qstr.isEmpty()) return "0~No Input!?";
	QueryString=qstr;
	try{
		userhome=System.getProperty("user.home");
		os=System.getProperty("os.name");
		os=os.toLowerCase();
		if(os.indexOf("windows") >= 0) os="windows"; else
		if(os.indexOf("mac") >= 0) os="mac"; else
		if(os.indexOf("linux") >= 0) os="linux";
		return call();
	} 
	catch(Exception e) {
	  System.out.print("Exception: " + e.getMessage());
	  doLog("Exception: " + e.getMessage());
	  return "1~"+e.getMessage();
	}
}
/**
 * The query must begin with "cmd:"; a query with "cmd:" elsewhere or none at all is rejected. Each
 * branch reads its parameters through getValue before anything clears QueryString. PKCS7Sign and
 * PKCS7VerifySign copy theirs into locals and clear it themselves; on the HTTP path the others
 * leave clearing to Write.
 */
private static String call(){
	int i0=QueryString.indexOf("cmd:");
	if (i0<0 || i0>0) {QueryString="";return "0~Bad Request!";}
	String cmd=getValue("cmd");
	if (cmd==null || cmd.isEmpty()) {QueryString="";return "1~Bad Request!";}
	else doLog("PKIServer Called: cmd="+cmd+"!");

	if (cmd.equals("PKCS7Sign")) {
		String data=getValue("data");
		String ksType=getValue("ksType");
		String pfxCert=getValue("certFile");
		String pfxPwd=getValue("passwd");
		String signedit=getValue("withCert");
		QueryString="";
		return PKCS7Sign(data,ksType,pfxCert,pfxPwd,signedit);
	} 
	else if (cmd.equals("PKCS7VerifySign")) {
		String data=getValue("data");
		String sign=getValue("sigdata");
		QueryString="";
		return PKCS7VerifySign(data,sign);
	} 
	else if (cmd.equals("SignPDF")) {
		return SignPDF(getValue("ksType"),getValue("certFile"),getValue("passwd"),getValue("pdfData"));
	} 
	else if (cmd.equals("initData")) {
		initData();
		return "1";
	} 
	else if (cmd.equals("setData")) {
		return setData(getValue("data"));
	} 
	else if (cmd.equals("getSignedData")) {
		// A missing or non-numeric indx makes parseInt throw NumberFormatException, which this
		// method does not catch.
		return getSignedData(Integer.parseInt(getValue("indx")));
	} 
	else if (cmd.equals("getVersion")) {
		return getVersion();
	} 
	else if (cmd.equals("initApp")) {
		initApp();
		return "1";
	}
	else if (cmd.equals("getApp")) {
		return ""+getApp(getValue("appid"),getValue("module"));
	}
	else if (cmd.equals("setApp")) {
		try {
			// Exceptions here, such as a non-numeric or negative indx, are returned as their bare
			// message without a flag prefix.
			return setApp(Integer.parseInt(getValue("indx")),getValue("appid"),getValue("module"));
		} catch (Exception e) { return e.getMessage();
		}
	}
	else if (cmd.equals("setSession")) {
		setSession(getValue("sess"),getValue("login"),getValue("appid"),getValue("area"),getValue("sections"),getValue("logindata"));
		return "1";
	}
	else if (cmd.equals("getSignerCertificate")) return getSignerCertificate(); 
	else if (cmd.equals("getSignerThumbprint")) return getSignerThumbprint(); 
	else if (cmd.equals("resetLastAlias")) {
		resetLastAlias();
		return "1";
	} 
	else if (cmd.equals("hasPKCS11")) return hasPKCS11()? "1":"0"; 
	else if (cmd.equals("ETLib")) return ETLib(); 
	else if (cmd.equals("MacAddress")) return MacAddress(); 
	else if (cmd.equals("IPAddr")) return IPAddr(); 
	else if (cmd.equals("StationKey")) return StationKey(); 
	else if ((cmd.equals("getSlots") || cmd.equals("addPKCS11")) && getValue("lib").length()>0 && !getValue("lib").equals(ETLib())
		&& JOptionPane.showConfirmDialog(null,"Load the eToken library "+getValue("lib")+" ?","eToken Library",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) return "1~Library Not Allowed!";
	else if (cmd.equals("getSlots")) return getSlots(getValue("lib"),getValue("withInfo")); 
	else if (cmd.equals("addPKCS11")) return addPKCS11(getValue("lib"),getValue("act")); 
	else if (cmd.equals("Crypt")) 
		return Crypt(getValue("action"),getValue("KeyCert"),getValue("ksType"),
						getValue("data"),getValue("certFile"),getValue("passwd"),getValue("alias"));
	else if (cmd.equals("HexToBase64")) return HexToBase64(getValue("hex")); 
	else if (cmd.equals("Base64ToHex")) return Base64ToHex(getValue("b64")); 
	else if (cmd.equals("MD5")) return MD5(getValue("str")); 
	else if (cmd.equals("SHA1")) return SHA1(getValue("str")); 
	else if (cmd.equals("SHA2")) return SHA2(getValue("str")); 
	else if (cmd.equals("CertList")) 
		return CertList(getValue("kstype"),getValue("passwd"),getValue("certfile"));
	else if (cmd.equals("getCert")) 
		return getCert(getValue("kstype"),getValue("passwd"),getValue("certfile"),getValue("usage"),
			getValue("alias"));
	else if (cmd.equals("CertDetail")) return CertDetail(getValue("certstr"));
	else if (cmd.equals("ReadFile")) return ReadFile(getValue("filename"));
	else if (cmd.equals("SelectFile")) return SelectFile(getValue("desc"),getValue("exts"),getValue("title"));
	else if (cmd.equals("ToFile")) return ToFile(getValue("fname"),getValue("data"));
	else if (cmd.equals("EditString")) 
		return EditString(getValue("data"),"",getValue("type"));
    else if (cmd.equals("DES3Encrypt")) return DES3Encrypt(getValue("data"),getValue("key"));
    else if (cmd.equals("DES3Decrypt")) return DES3Decrypt(getValue("data"),getValue("key"));
	else if (cmd.equals("AESEncrypt")) return AESEncrypt(getValue("data"),getValue("sesskey"));     
	else if (cmd.equals("AESDecrypt")) return AESDecrypt(getValue("data"),getValue("sesskey"));     
    else if (cmd.equals("StartSession")) return StartSession(getValue("certstr"));
	else if (cmd.equals("EncryptData")) return EncryptData(getValue("data"));    
	else if (cmd.equals("EndSession")) return EndSession();    
	else if (cmd.equals("XMLSign")) 
		return XMLSign(getValue("data"),getValue("ksType"),
				getValue("certFile"),getValue("ksPass"),getValue("withCert"));
	else if (cmd.equals("XMLVerifySign")) 
		return XMLVerifySign(getValue("data"),getValue("xmlsig"),getValue("certStr"));
	else if (cmd.equals("checkserver")) return "0~OK";
    // Reached by any command name not matched above.
    return "1~Unknown Command!";
}
/**
 * Forgets the remembered alias, PFX source and PIN, so the next signing call asks for them again.
 */
public static void resetLastAlias() {
	lastAlias="";
	lastPFX="";
	devicePin="";
}
public static String getSignerCertificate() {
	return SignerCertificate;
}
public static String getSignerThumbprint() {
	return SignerThumbPrint;
}
public static String getVersion() {
	try{
		version= System.getProperty("java.version");
	} catch (Exception e) { version="0";
	}
	return version;
}
public static boolean hasPKCS11() {
	return pkcs11ok;
}
/**
 * Loads the PKCS#11 library (larg, or the configured one when larg is empty) and lists its slots
 * that hold a token. The result is "0~" followed by slot ids joined with "~". With withInfo "Y"
 * each id carries "[label|serial|manufacturer]", e.g. "0~1[Tok|1234|Maker]". A library path
 * shorter than four characters counts as not configured.
 */
public static String getSlots(String larg,String withInfo) {
	String slotlist1="",labelstr = "";
	if (larg==null || larg.isEmpty()) {
		larg=ETLib();
		if (larg.length()<4) return "1~Please Configure the eToken first!";
	}
	try {
		// C_GetSlotList(true) asks only for slots with a token present, so an empty list means no
		// token is inserted.
		PKCS11 pkcs11=PKCS11.getInstance(larg,"C_GetFunctionList",null,false);
		long[] slotIds=pkcs11.C_GetSlotList(true);
		if (slotIds.length < 1) return "1~Failed to detect eToken!";
		for (int i=0;i<slotIds.length;i++) {
			if (withInfo.equals("Y")) { // append token label, serial and manufacturer
				try {
					CK_TOKEN_INFO tokenInfo=pkcs11.C_GetTokenInfo(slotIds[i]);
					labelstr="[" + String.valueOf(tokenInfo.label).trim() + "|";
					labelstr+=String.valueOf(tokenInfo.serialNumber).trim() + "|";
					labelstr+=String.valueOf(tokenInfo.manufacturerID).trim() + "]";
				} catch (Exception e) {
					labelstr = "";
				}
			} else labelstr="";
			slotlist1+=(i>0?"~":"")+slotIds[i]+labelstr;
		}
		return "0~"+slotlist1;
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}}
/**
 * Joins with commas the names of installed security providers that contain the marker addPKCS11
 * gives its providers; an empty result means none are registered.
 */
private static String p11Providers() {
	String providers="";
	try {
		for (Provider provider : Security.getProviders()) {
			if (provider.getName().contains("eToken")) { 
				providers+=(providers.length() > 0?",":"")+(provider.getName());
			}
		}
	} catch (Exception e) {providers="";
	}
	return providers;
}
/**
 * Opens the token keystore, using pin as the PIN. It re-registers the providers when a slot is
 * missing from slotList or no token providers exist, asks the user to pick a slot when more than
 * one is present, then tries each matching provider until one loads. On success it caches the slot
 * list, sets pkcs11ok and keeps the PIN; otherwise it returns null.
 */
private static KeyStore getKeyStoreET(String pin) {
	KeyStore ks = null;
	devicePin = "";
	String larg=ETLib();
	if (larg.length()<4) return ks;
	String slotlist1=getSlots(larg,"");
	if (slotlist1.length()<1) return ks;
	if (!slotlist1.substring(0,1).equals("0")) return ks;
	// Strips the "0~" prefix, leaving "id~id..." without token info because withInfo is empty.
	slotlist1=slotlist1.substring(2);
	if (slotlist1.length()<1) return ks;
	String[] slotlist22=slotlist1.split("~");
	int i1=0;
	String slotlist2="";
	boolean flag=false;
	for (i1=0;i1<slotlist22.length;i1++) {
		if (slotlist22[i1].length()>0) slotlist2+=(i1>0?",":"")+slotlist22[i1];
		if (!flag) {
			// indexOf on the comma list is a substring test; any slot id not found there triggers
			// one re-registration below.
			if (slotList.indexOf(slotlist22[i1])<0) flag=true;
		}
	}
	if (flag) addPKCS11(larg,"add"); // slotList needs refresh
	// or p11Providers are gone somehow
	if (p11Providers().length()<1) addPKCS11(larg,"add");
	String slotId="";
	if (slotlist22.length>1) {
		slotId=SelectSlot(larg);
		if (slotId.length()<1) return ks;
		// addPKCS11 names each provider with a "-slot" suffix, so prefixing "-" lets the loop
		// below match the chosen slot's provider by substring.
		slotId="-"+slotId;
	}
	try {
		for (Provider pr : Security.getProviders()) {
			if (!pr.getName().contains("eToken")) continue;
			if (slotId.length()>1 && !pr.getName().contains(slotId)) continue;
			ks = KeyStore.getInstance("PKCS11",pr);
			if (ks==null) continue;
			try {
				// load(null, pin) logs in to the token. A wrong PIN or an absent token throws
				// here, and the loop moves on to the next provider.
				ks.load(null,pin.toCharArray());
			} catch (Exception e) { ks=null;
			}
			if (ks!=null) break;
		}
	} catch (Exception e) { ks=null;
	}
	if (ks!=null) {
		slotList=slotlist2;
		pkcs11ok=true;
		devicePin=pin;
	}
	return ks;
}
/**
 * Reads the library path from etoken.cfg in the home directory. A file over 1000 bytes is ignored,
 * and spaces are removed from each line. The value is the text after the first "=" on the last
 * line whose key is "library" in any letter case. A missing or unreadable file yields "".
 */
public static String ETLib() {
	try {
		InputStream fi=new FileInputStream(userhome+"/etoken.cfg");
		int fl=fi.available();
		if (fl>1000) {
			fi.close();
			return "";
		}
		byte bb[]=new byte[fl];
		fi.read(bb);
		fi.close();
		String vstr=new String(bb);
		vstr=vstr.replaceAll("\r","");
		String libarg="";
		for (String line : vstr.split("\n")) {
			if (line.length()<3) continue;
			line=line.replaceAll(" ","");
			String[] line1=line.split("=");
			if (line1==null || line1.length<2) continue;
			if (line1[0].length()<1) continue;
			if (line1[0].toLowerCase().equals("library")) {
				libarg=line1[1];
				continue;
			}
		}
		return libarg;
	} catch (Exception e) {}
	return "";
}

/**
 * Validates the library by listing its slots, then removes every installed provider carrying the
 * token marker. With act containing "save" it writes the config file that ETLib reads. With "add"
 * it registers one SunPKCS11 provider per slot from an inline configuration. Both words may appear
 * together, and an act with neither only clears the providers.
 */
public static String addPKCS11(String libname,String act) {
	if (libname.length()<4) return "1~Library File is Required!";
	String slotlist1=getSlots(libname,"");
	if (slotlist1.length()<1) return "1~Failed to Detect eToken!?";
	if (!slotlist1.substring(0,1).equals("0")) return slotlist1;
	slotlist1=slotlist1.substring(2);
	try {
		for (Provider provider : Security.getProviders()) {
			if (provider.getName().contains("eToken")) {
				Security.removeProvider(provider.getName());
				// Pauses one second for each removed provider.
				Thread.sleep(1000);
			}
		}
	} catch (Exception e) {}
	try {
		String larg="name=eToken\nlibrary="+libname;
		if (act.contains("save")) {
			FileWriter fw=new FileWriter(userhome+"/etoken.cfg");
			fw.write(larg);
			fw.close();
		}
		if (act.contains("add")) {
			String providerstr;
			for (String slot : slotlist1.split("~")) {
				if (slot.length()<1) continue;
				providerstr="name=eToken-"+slot+"\nlibrary="+libname+"\nslot="+slot;
				// The "--" prefix tells SunPKCS11.configure that the argument is configuration
				// text rather than a file name. configure returns a new provider, which has no
				// effect until it is added.
				Provider pkcs11=Security.getProvider("SunPKCS11").configure("--"+providerstr);
				if (pkcs11==null) return "1~Failed to create provider!";
				Security.addProvider(pkcs11);
			}
		}
		return "0~OK";
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
}
/**
 * Performs RSA encrypt, decrypt, sign or verify with a key (K) or certificate (C) from a PFX, a
 * token, the OS store or a certificate file. The checks up front reject every combination the code
 * does not handle: SIGN needs K and a keystore, VERIFY needs C with ksType CERT. When PFX or CERT
 * has no file, the user picks one, except for VERIFY, where certFile carries the signature and
 * certificate instead.
 */
public static String Crypt(String action,String KeyCert,String ksType,
		String data,String certFile,String ksPass,String alias) {
	// returns numeric-flag~data
	// flag = 1/0 for error/data
 	if (ksType==null || ksType.isEmpty()) ksType="PFX";
 	if (certFile==null) certFile="";
 	if (ksPass==null) ksPass="";
 	if (alias==null) alias="";
	if (!action.equals("ENCRYPT") && !action.equals("DECRYPT") && !action.equals("SIGN") && !action.equals("VERIFY"))  return "1~Invalid action!";
	if (!KeyCert.equals("K") && !KeyCert.equals("C")) return "1~KeyCert should be K or C!";
	if (action.equals("SIGN") && !KeyCert.equals("K"))   return "1~For Signing, KeyCert should be K!";
	if (action.equals("VERIFY") && !KeyCert.equals("C"))  return "1~For Verification, KeyCert should be C!";
	if (!ksType.equals("PFX") && !ksType.equals("ET") && !ksType.equals("CERT") && !ksType.equals("STORE")) return "1~Invalid ksType!";
	if (action.equals("VERIFY") && !ksType.equals("CERT")) return "1~For Verification, ksType should be CERT!";
	if (action.equals("SIGN") && ksType.equals("CERT")) return "1~For Signing, ksType should be PFX or ET!";
	// Token and OS-store types need no file; for the other types a path under five characters
	// counts as missing.
	if (!ksType.equals("ET") && !ksType.equals("STORE") && certFile.length()<5) {
		if (!action.equals("VERIFY")) {
			if (action.equals("SIGN")) 
				certFile=SelectFile("Certificates","","Select your Certificate File (PFX) to Sign");
			else
				certFile=SelectFile("Certificates","","Select the Certificate File");
		}
		if (certFile.length()<5) return "1~certFile is Required for PFX and CERT!";
		if (ksType.equals("PFX")) lastPFX=certFile;
	} 
	KeyStore ks=null;
	Certificate C=null;
	PrivateKey pk=null;
	try {
	  // CERT reads the certificate file directly. VERIFY skips this because certFile then holds
	  // hex data, which the last branch handles.
	  if (ksType.equals("CERT") && !action.equals("VERIFY")) {
		if (KeyCert.equals("K")) 
			return "1~K+CERT not Supported!";
	  	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	  	InputStream is1=new FileInputStream(certFile);
	  	C=cf.generateCertificate(is1);
	  	is1.close();
	  	if (C==null) return "1~Failed to load Certificate!";
	  } else if (ksType.equals("PFX") || ksType.equals("ET") || ksType.equals("STORE")) {
			String ksstr="";
			if (ksType.equals("ET")) { // for eToken
				ksstr=getSlots("","");
				if (ksstr.length() < 1) return "1~Failed to detect eToken!?";
				if (ksstr.substring(0,1).equals("0")) {
					ksstr=ksstr.substring(2);
					if (ksstr.length() < 1)
						return "1~eToken Not Connected or Not Configured properly!";
				} else
					return ksstr;
			}
			ks=getKeyStore(ksType,certFile,ksPass);
			if (ks==null) return "1~Failed to load KeyStore. Check Password"+
					(ksType.equals("ET")?" or Configure the eToken again!":"!");
			// With no alias given, the remembered lastAlias is tried first. If this keystore lacks
			// it, the user picks one, filtered by key usage S for SIGN or VERIFY and E for ENCRYPT
			// or DECRYPT.
			if (alias.length()<1 && ks.size()>0) {
				if (lastAlias.length()>0) C=ks.getCertificate(lastAlias);
				if (C==null) { // lastAlias not working so select alias
					alias=SelectAlias(ks,action.equals("SIGN")||action.equals("VERIFY")?"S":"E");
				}
				else alias=lastAlias;
			} 
			if (alias.isEmpty()) return "1~Please Specify Correct Alias!";
			if (KeyCert.equals("K")) {
				// The keystore password doubles as the key password; an empty one is passed as
				// null.
				if (ksPass!=null && !ksPass.isEmpty()) pk = (PrivateKey) ks.getKey(alias, ksPass.toCharArray());
				else pk = (PrivateKey) ks.getKey(alias, null);
				if (pk==null) {
					devicePin="";
					return "1~Failed to load Private Key!";
				}
				lastAlias=alias;
			}
		  // SIGN also needs the certificate, so its DER encoding can be returned next to the
		  // signature.
		  if (KeyCert.equals("C") || action.equals("SIGN")) {
			C=ks.getCertificate(alias);
			if (C==null) return "1~Failed to load Certificate!";
		  }
	  }
	  // PKCS#1 v1.5 padding limits one ENCRYPT to the key size in bytes minus 11; a 2048-bit key
	  // takes at most 256-11=245 bytes of data. Output encrypted with the private key (K) is
	  // decrypted with the certificate's public key.
	  Cipher cp=Cipher.getInstance("RSA/ECB/PKCS1Padding");
	  if (action.equals("ENCRYPT")) { 
		if (KeyCert.equals("C")) cp.init(Cipher.ENCRYPT_MODE, C);
		else cp.init(Cipher.ENCRYPT_MODE, pk);
		// Data is encoded with the platform charset, and the result is uppercase hex, the form
		// DECRYPT expects back.
		byte[] encrypted=cp.doFinal(data.getBytes());
		return "0~"+asHex(encrypted);
	  } else if (action.equals("DECRYPT")) { 
		if (KeyCert.equals("K")) cp.init(Cipher.DECRYPT_MODE, pk);
		else cp.init(Cipher.DECRYPT_MODE, C);
		byte[] decrypted=cp.doFinal(asByte(data));
		return "0~"+new String(decrypted);
	  } else if (action.equals("SIGN")) { 
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(pk);
		sig.update(data.getBytes());
		// Output is "0~signatureHex~certificateHex", the same "sig~cert" pair that VERIFY takes in
		// certFile.
		return "0~"+asHex(sig.sign())+"~"+asHex(C.getEncoded());
	  } else {
		if (!action.equals("VERIFY")) return "1~Invalid action!";
		// for verification certFile holds hex signature~hex certificate
		int sig_len=certFile.indexOf('~');
		String signature=certFile.substring(0,sig_len);
		String pkcert=certFile.substring(sig_len+1);
		byte[] sig_data=asByte(signature);
		byte[] pkc_data=asByte(pkcert);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream is1=new ByteArrayInputStream(pkc_data);
		X509Certificate C1=(X509Certificate) cf.generateCertificate(is1);
		is1.close();
		if (C1==null) return "1~Failed to load Certificate!";
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(C1);
		sig.update(data.getBytes()); 
		// A mismatch is still a successful call (flag 0) with INVALID as its data; flag 1 is
		// reserved for errors.
		if (!sig.verify(sig_data)) return "0~INVALID";
		return "0~VALID";
	  }
	} catch (Exception ei) { return "1~"+ei.getMessage();
	}
}
/**
 * For CERT it returns a single record with no alias field. For keystores each alias becomes one
 * record in enumeration order, joined by "^^". Dates use "dd-MMM-yyyy HH:mm" in upper case, the
 * serial is lowercase hex, and KU is the marker string from KeyUsage.
 */
public static String CertList(String ksType,String ksPass,String certFile) {
	// List of Certificates in Keystore
	// returns numeric-flag~data
	// flag = 1/0 for error/data
	// data = [alias~SubjectCN~IssuerCN~NotAfter~NotBefore~ThumbPrint~Serial~KeyUsage]^^[alias...]
    String CT="";
	if (!ksType.equals("PFX") && !ksType.equals("ET") && !ksType.equals("CERT")
		&& !ksType.equals("STORE")) return "1~Invalid ksType!";
	if (certFile.length()<5 && (ksType.equals("PFX") || ksType.equals("CERT"))) {
		certFile=SelectFile("Certificates","","Select the Certificate File");
		if (certFile.length()<5) return "1~Cert.File is Required!";
	}
	try {
	  if (ksType.equals("CERT")) {
	  	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	  	InputStream is1=new FileInputStream(certFile);
	  	X509Certificate C=(X509Certificate) cf.generateCertificate(is1);
	  	is1.close();
	  	if (C==null) return "1~Failed to load Certificate!";
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
		String expiry = sdf.format(C.getNotAfter()).toUpperCase();
		String fromdt = sdf.format(C.getNotBefore()).toUpperCase();
		String snam = getCN(C.getSubjectDN().toString());
		String inam = getCN(C.getIssuerDN().toString());
		String serialNo = C.getSerialNumber().toString(16);
		String KU=KeyUsage(C);
		String thumbprint=getThumbPrint(C);
		return "0~"+snam+"~"+inam+"~"+expiry+"~"+fromdt+"~"+thumbprint+"~"+serialNo+"~"+KU;
	} else if (ksType.equals("ET")) {
		String ksstr=getSlots("","");
		if (ksstr.length() < 1) return "1~Failed to detect eToken!?";
		if (ksstr.substring(0,1).equals("0")) {
			ksstr=ksstr.substring(2);
			if (ksstr.length() < 1)
				return "1~eToken Not Connected or Not Configured properly!";
		} else
			return ksstr;
	}
	KeyStore ks=getKeyStore(ksType,certFile,ksPass);
	if (ks==null) return "1~Failed to load KeyStore. Check Password"+
			(ksType.equals("ET")?" or Configure the eToken again!":"!");
	String alias="";
	X509Certificate C=null;
	int i1=0;
	for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
		alias=e.nextElement();
		// Each entry is cast to X509Certificate; an alias with no certificate gives null, and the
		// resulting NullPointerException aborts the whole list through the catch.
		C=(X509Certificate)ks.getCertificate(alias);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
		String expiry = sdf.format(C.getNotAfter()).toUpperCase();
		String fromdt = sdf.format(C.getNotBefore()).toUpperCase();
		String snam = getCN(C.getSubjectDN().toString());
		String inam = getCN(C.getIssuerDN().toString());
		String serialNo = C.getSerialNumber().toString(16);
		String KU=KeyUsage(C);
		String thumbprint=getThumbPrint(C);
		CT+=(i1>0?"^^":"")+alias+"~"+snam+"~"+inam+"~"+expiry+"~"+fromdt+"~"+thumbprint+"~"+serialNo+"~"+KU;

		i1++;
	}
	} catch(Exception ez){
		return "1~"+ez.getMessage();
	}
	return "0~"+CT;
}
/**
 * Returns one certificate as hex DER, read from a CERT file or taken from a keystore by alias. An
 * empty alias lets SelectAlias choose among certificates whose key usage contains usage, or among
 * all of them when usage is empty.
 */
public static String getCert(String ksType,String ksPass,String certFile,String usage,String alias) {
	// returns numeric-flag~data
	// flag = 1/0 for error/data
	// data = certificate in HEX format
	if (!ksType.equals("PFX") && !ksType.equals("ET") && !ksType.equals("CERT")
		&& !ksType.equals("STORE")) return "1~Invalid ksType!";
	if (certFile.length()<5 && (ksType.equals("PFX") || ksType.equals("CERT"))) {
		certFile=SelectFile("Certificates","","Select the Certificate File");
		if (certFile.length()<5) return "1~Cert.File is Required!";
	}
	if (usage==null || usage.equals("")) usage="";
	X509Certificate C=null;
	try {
	  if (ksType.equals("CERT")) {
	  	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	  	InputStream is1=new FileInputStream(certFile);
	  	C=(X509Certificate) cf.generateCertificate(is1);
	  	is1.close();
	  } else {
		if (ksType.equals("ET")) {
			String ksstr=getSlots("","");
			if (ksstr.length() < 1) return "1~Failed to detect eToken!?";
			if (ksstr.substring(0,1).equals("0")) {
				ksstr=ksstr.substring(2);
				if (ksstr.length() < 1)
					return "1~eToken Not Connected or Not Configured properly!";
			} else
				return ksstr;
		}
        KeyStore ks=getKeyStore(ksType,certFile,ksPass);
	    if (ks==null) return "1~Failed to load KeyStore. Check Password"+
			(ksType.equals("ET")?" or Configure the eToken again!":"!");
	    if (ks.size()>0 && alias.length()<1) {
			alias=SelectAlias(ks,usage);
	    }
	    if (alias.length()<1) return "1~Please Specify Correct Alias!";
	    C=(X509Certificate)ks.getCertificate(alias);
	  }
	  if (C==null) return "1~Failed to load Certificate!";
	  String hexData=asHex(C.getEncoded());
	  return "0~"+hexData;
	} catch(Exception ez1){
		return "1~"+ez1.getMessage();
	}
}
/**
 * SHA-1 over the DER encoding as 40 uppercase hex characters; any failure yields "".
 */
private static String getThumbPrint(X509Certificate C) {
	try {
		MessageDigest md;
		md=MessageDigest.getInstance("SHA-1");
		byte[] encoded=C.getEncoded();
		md.update(encoded, 0, encoded.length);
		String thumbprint=asHex(md.digest());
		return thumbprint;
	} catch(Exception e1) {
		return "";
	}
}
public static String KeyUsage(X509Certificate C) {
	// one marker per set bit among the first three key usage bits
	try {
	  // Bits 0, 1 and 2 of the X.509 key usage extension are digitalSignature, nonRepudiation and
	  // keyEncipherment, mapped to S, N and E; {true,true,false,...} gives "SN". A certificate
	  // without the extension returns "", so SelectAlias skips it whenever a usage filter is set.
	  boolean keyUsage[]=C.getKeyUsage();
	  if (keyUsage==null || keyUsage.length<3) return "";
	  String str="";
	  if (keyUsage[0]) str+="S";
	  if (keyUsage[1]) str+="N";
	  if (keyUsage[2]) str+="E";
	  return str;
	} catch (Exception e) { return "";
	}
}
/**
 * Parses a hex DER certificate and returns the same fields as CertList, except that subject and
 * issuer are the full distinguished names rather than their CN.
 */
public static String CertDetail(String hexData) {
	X509Certificate C=null;
	try {
	  byte[] data=asByte(hexData);
	  CertificateFactory cf = CertificateFactory.getInstance("X.509");
	  InputStream is1=new ByteArrayInputStream(data);
	  C=(X509Certificate) cf.generateCertificate(is1);
	  is1.close();
	  if (C==null) return "1~Failed to load Certificate!";
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
	String expiry = sdf.format(C.getNotAfter()).toUpperCase();
	String fromdt = sdf.format(C.getNotBefore()).toUpperCase();
	String serialNo = C.getSerialNumber().toString(16);
	String KU=KeyUsage(C);
	String thumbprint=getThumbPrint(C);
	return "0~"+C.getSubjectDN().toString()+"~"+C.getIssuerDN().toString()+"~"+expiry+"~"+fromdt+"~"+thumbprint+"~"+serialNo+"~"+KU;
	} catch(Exception ez1){
		return "1~"+ez1.getMessage();
	}
}
/**
 * Dispatches on ksType. ET goes to getKeyStoreET with ksPass as the PIN. STORE opens the macOS
 * keychain on mac and the Windows personal store elsewhere. PFX loads PKCS12 data. Any other type,
 * including CERT, returns null. devicePin is cleared first and set again only by the PFX and token
 * paths on success.
 */
private static KeyStore getKeyStore(String ksType,String certFile,String ksPass) throws Exception {
	// certFile = Filename of PFX or its contents (Base64)
	// ksPass = Password for Keystore
  if (ksType==null || ksType.isEmpty()) ksType="PFX";
  KeyStore ks=null;
  devicePin="";
  // A PFX source under five characters is treated as missing and yields null rather than an
  // exception.
  if (ksType.equals("PFX") && certFile.length()<5)  return ks;
  if (ksType.equals("ET")) ks=getKeyStoreET(ksPass);
  else if (ksType.equals("STORE")) {
	if (os.equals("mac")) {
		ks=KeyStore.getInstance("KeychainStore","Apple");
		if (ks==null) return ks;
	    // Load errors on the OS stores are swallowed, so the store object is returned even when
	    // loading failed.
	    try {
			ks.load(null,ksPass.toCharArray());
	    } catch (Exception e) { }
	} else { // Windows Certificate System Store
		ks= KeyStore.getInstance("Windows-MY","SunMSCAPI");
		if (ks==null) return ks;
	    try {
			ks.load(null,null);
	    } catch (Exception e) { }
	}
	// fixAliases runs for both OS stores but changes only the Windows one.
	if (ks!=null) fixAliases(ks);
  } else if (ksType.equals("PFX")) {
	  ks=KeyStore.getInstance("PKCS12");
	  if (ks==null) return ks;
	  InputStream fis;
		// A certFile longer than 1000 characters is taken as Base64 PKCS12 content rather than a
		// path. A wrong password makes load throw, and the exception reaches the caller.
		if (certFile.length()>1000)
		  fis=new ByteArrayInputStream(javax.xml.bind.DatatypeConverter.parseBase64Binary(certFile));
		else
	        fis=new FileInputStream(certFile);
	  ks.load(fis,ksPass.toCharArray());
	  fis.close();
	  if (ks!=null) devicePin=ksPass;
  } 
  return ks;	
}
// makes aliases of the Windows store unique by appending an index
private static void fixAliases(KeyStore keyStore) {
	Field field;
	try {
		// Reads the private keyStoreSpi field of KeyStore by reflection. On a runtime where this
		// field or the later ones do not exist, the exception is swallowed and the aliases stay as
		// they are.
		field = keyStore.getClass().getDeclaredField("keyStoreSpi");
		field.setAccessible(true);
		KeyStoreSpi keyStoreSpi = (KeyStoreSpi) field.get(keyStore);
		if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreSpi.getClass().getName())) {
			field = keyStoreSpi.getClass().getEnclosingClass().getDeclaredField("entries");
			field.setAccessible(true);
			Collection entries =(Collection)field.get(keyStoreSpi);
			Iterator iter=entries.iterator();
			int i=1;
			while (iter.hasNext()) {
				Object entry=iter.next();
				field=entry.getClass().getDeclaredField("alias");
				field.setAccessible(true);
				String alias=(String)field.get(entry);
				// Appends ":" and a running number from 1 in iteration order: two entries both
				// named "A" become "A:1" and "A:2", and every alias gets a suffix, even one that
				// was already unique.
				field.set(entry,alias+":"+i);
				i++;
			}
		}
	} catch (Exception e) {
	}
}
/**
 * Fills len bytes from SecureRandom and returns them as 2*len uppercase hex characters.
 */
private static String NewKey(int len) { // returns hex key
	byte[] rb=new byte[len];
	SecureRandom rr=new SecureRandom();
	rr.nextBytes(rb);
	return asHex(rb);
}
public static String ReadFile(String aflag,String fname) {
	return ReadFile(fname);
}
/**
 * Reads a text file of at most 512000 bytes. A bare name is looked up in the OS temp directory
 * that ToFile writes to. A path with separators must end in xml or txt (all lower or all upper
 * case) and equal the path last chosen in SelectFile. Names containing ".." or lacking a dot are
 * refused.
 */
public static String ReadFile(String fname) {
	String ext="";
	int i0=0;
	if (fname.indexOf("..")>=0) return "1~Bad File Name!";
	if ((i0=fname.lastIndexOf("."))<0)
		return "1~Bad File Name!";
	if (fname.indexOf('/')>=0 || fname.indexOf('\\')>=0) {
		ext=fname.substring(1+i0);
		if (ext.equals("xml") || ext.equals("XML") 
			|| ext.equals("txt") || ext.equals("TXT")) ; else return "1~File Type Not Allowed!";
		if (!fname.equals(lastFile)) return "1~File Not Selected!";
	} else {
		if (os.equals("windows")) fname="C:/TEMP/"+fname; else
		if (os.equals("mac")) fname="/private/tmp/"+fname; else
		if (os.equals("linux")) fname="/tmp/"+fname; else
			return "1~"+os+" is not Supported!";
	}
	try {
		InputStream fis=new FileInputStream(fname);
		int fl=fis.available();
		if (fl>512000) {
			fis.close();
			return "1~File Too Long!";
		}
		byte[] fdata=new byte[fl];
		fis.read(fdata);
		fis.close();
		return "0~"+new String(fdata);
	} catch (Exception e) {
		return "1~"+e.getMessage();
	} 
}
public static String StationKey(String filename) {
	return StationKey();
} 
/**
 * Reads the station key file from a fixed per-OS path and returns its content; a file shorter than
 * 130 bytes is rejected as malformed.
 */
public static String StationKey() {
	String sname="";
	try {
		if (os.equals("windows")) sname="C:/WKSTN/StationKey.dat";
		else if (os.equals("mac")) sname="/private/WKSTN/StationKey.dat";
		else if (os.equals("linux")) sname="/etc/WKSTN/StationKey.dat";
		else return "1~"+os+" is not Supported!";

		InputStream fis=new FileInputStream(sname);
		int fl=fis.available();
		if (fl<130) {
			fis.close();
			return "1~Bad Station Key File!";
		}
		byte[] fdata=new byte[fl];
		fis.read(fdata);
		fis.close();
		return "0~"+new String(fdata);
	} catch (Exception e) {
		return "1~"+e.getMessage();
	} 
} 
/**
 * Triple-DES in CBC mode with PKCS5 padding, with the key given as hex. DESedeKeySpec uses the
 * first 24 bytes (48 hex characters) and throws when fewer are given, which comes back as
 * "1~message". The IV is the first 8 key bytes, and it is cut before the try, so a key under 16
 * hex characters throws to the caller instead.
 */
public static String DES3Encrypt(String data,String seskey) {
	String route="";
	byte[] iv=asByte(seskey.substring(0,16));
	try {
		DESedeKeySpec keySpec=new DESedeKeySpec(asByte(seskey));
		SecretKeyFactory keyFactory=SecretKeyFactory.getInstance("DESede");
		SecretKey key=keyFactory.generateSecret(keySpec);
		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv);
		Cipher cipher=Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,key,ivParamsSpec);
		byte[] encrypted=cipher.doFinal(data.getBytes());
		route="0~"+asHex(encrypted);
	} 
	catch (Exception E) {
	  route="1~"+E.getMessage();
	}
	return route;
}
public static String DES3Decrypt(String data,String seskey) {
	// the IV is taken from the first 8 bytes of the hex key
	String route="";
	byte[] iv=asByte(seskey.substring(0,16));
	try {
		DESedeKeySpec keySpec=new DESedeKeySpec(asByte(seskey));
		SecretKeyFactory keyFactory=SecretKeyFactory.getInstance("DESede");
		SecretKey key=keyFactory.generateSecret(keySpec);
		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv);
		Cipher cipher=Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,key,ivParamsSpec);
		// Data is the hex output of DES3Encrypt; the plaintext is rebuilt with the platform
		// charset.
		byte[] decrypted=cipher.doFinal(asByte(data));
		route="0~"+new String(decrypted);
	} 
	catch (Exception E) {
	  route="1~"+E.getMessage();
	}
	return route;
}
/**
 * Begins an encryption session. The hex certificate must carry the E (keyEncipherment) usage; it
 * is kept as sessionCertificate, and a fresh 16-byte key becomes sessionKey. A failed parse or
 * usage check leaves sessionCertificate null, so EncryptData refuses to run.
 */
public static String StartSession(String certstr) {
	sessionCertificate=null;
	String route="0~OK";
	try {
	  byte[] data=asByte(certstr);
	  CertificateFactory cf = CertificateFactory.getInstance("X.509");
	  InputStream is1=new ByteArrayInputStream(data);
	  X509Certificate C=(X509Certificate) cf.generateCertificate(is1);
	  is1.close();
	  if (C==null) return "1~Failed to load Certificate!";
	  String KU=KeyUsage(C);
	  if (!KU.contains("E")) 
	  	return "1~This is Not an Encryption Certificate!";
	  sessionCertificate=C;
	} catch(Exception ez1){
		return "1~"+ez1.getMessage();
	}
	sessionKey=newKey(16);
	// newKey(16) gives 32 hex characters, the length that EncryptData and EndSession check for.
	if (sessionKey==null || sessionKey.length()!=32) {
		sessionKey="";
		return "1~Failed to Initiate Session for Encryption!";
	}
	return route;
}
/**
 * AES-encrypts data under the session key. The session must be started and not yet ended;
 * otherwise both session fields are reset and an error is returned.
 */
public static String EncryptData(String data) {
	if (sessionKey==null || sessionKey.length()!=32 || 
		sessionCertificate==null) {
		sessionKey="";
		sessionCertificate=null;
		return "1~Session Not Initialized for Encryption!";
	}
	return AESEncrypt(data,sessionKey);
}
/**
 * Wraps the session key for the holder of the certificate's private key and closes the session.
 * The RSA input is the 32-character hex text of the key, not its 16 raw bytes, so the receiver
 * gets hex after decrypting. Both session fields are cleared on success and on failure, so further
 * EncryptData calls need a new StartSession.
 */
public static String EndSession() {
	String route="";
	Cipher cipher;
	if (sessionKey==null || sessionKey.length()!=32 || 
		sessionCertificate==null) {
		sessionKey="";
		sessionCertificate=null;
		return "1~Session Not Initialized for Encryption!";
	}
try {
	PublicKey publickey=sessionCertificate.getPublicKey();
	if (publickey==null) {
		return "1~Failed to get Public Key!";
	} 
    cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE,publickey);
	byte[] encrypted=cipher.doFinal(sessionKey.getBytes());
	sessionKey="";
	sessionCertificate=null;
	route+="0~"+asHex(encrypted);
} catch (Exception ei) {
	sessionKey="";
	sessionCertificate=null;
	return "1~"+ei.getMessage();
}
	return route;
}
/**
 * AES-128 in CBC mode with PKCS5 padding. pass is hex and must decode to at least 16 bytes (32 hex
 * characters); only the first 16 are used, so longer keys are truncated. The IV is the fixed hex
 * constant below, which AESDecrypt must share. Output is uppercase hex.
 */
public static String AESEncrypt(String data,String pass) {
   	Cipher cipher=null;
   	byte[] iv=null;
   	byte[] keyb=asByte(pass);
   	if (keyb.length < 16) return "1~Key too Short!";
   	try {
   		SecretKeySpec skeySpec = new SecretKeySpec(keyb, 0, 16, "AES");
   		iv=asByte("5A3C9E17B2D46F08C1E73A95D2406BF1");
   		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv, 0, 16);
   		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
   		cipher.init(Cipher.ENCRYPT_MODE,skeySpec,ivParamsSpec);
   		byte[] encrypted=cipher.doFinal(data.getBytes());
   		return "0~"+asHex(encrypted);
   	}
   	catch(Exception e) {
   		return "1~"+e.getMessage();
   	}   	
   }
   /**
    * Reverses AESEncrypt with the same key rules and constant IV. A wrong key or damaged data
    * normally fails the padding check and returns "1~message".
    */
   public static String AESDecrypt(String data,String pass) {
   	Cipher cipher=null;
   	byte[] iv=null;
   	byte[] keyb=asByte(pass);
   	if (keyb.length < 16) return "1~Key too Short!";
   	try {
   		SecretKeySpec skeySpec=new SecretKeySpec(keyb,0,16,"AES");
   		iv=asByte("5A3C9E17B2D46F08C1E73A95D2406BF1");
   		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv,0,16);
   		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
   		cipher.init(Cipher.DECRYPT_MODE,skeySpec,ivParamsSpec);
   		byte[] decrypted=cipher.doFinal(asByte(data));
   		return "0~"+new String(decrypted);
   	}
   	catch(Exception e) {
   		return "1~"+e.getMessage();
   	}   	
   }
public static String ToLPT1(String string,String mode) {
	return ToLPT1(string);
}
/**
 * Writes the string to the parallel printer device, LPT1 on Windows and /dev/lp0 on Linux; mac and
 * other systems are refused.
 */
public static String ToLPT1(String string) {
	try {
		FileWriter fout=null;
		if (os.equals("windows")) fout=new FileWriter("LPT1");
		else if (os.equals("linux")) fout=new FileWriter("/dev/lp0");
		else return "1~"+os+" is not Supported for this operation!";
		fout.write(string);
		fout.close();
		return "0~OK";
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
}
public static String ToFile(String fname,String data,String mode) {
	return ToFile(fname,data);
} 
/**
 * Writes data to a file in the OS temp directory (C:/TEMP, /private/tmp or /tmp), replacing any
 * existing file. The name may not contain a separator or "..".
 */
public static String ToFile(String fname,String data) {
	try {
		if (fname.indexOf('/')>=0 || fname.indexOf('\\')>=0 || fname.indexOf("..")>=0) 
			return "1~Bad File Name!";
		FileWriter fout=null;
		if (os.equals("windows")) fout=new FileWriter("C:/TEMP/"+fname);
		else if (os.equals("mac")) fout=new FileWriter("/private/tmp/"+fname);
		else if (os.equals("linux")) fout=new FileWriter("/tmp/"+fname);
		else return "1~"+os+" is not Supported!";
		fout.write(data);
		fout.close();
		return "0~OK";
	} catch (Exception e) {
		return "1~"+e.getMessage();
	} 
} 
/**
 * Writes filedata to the temp file ed001 with an extension chosen by type (js, xml or sql;
 * anything else becomes txt), runs the external jsedit command on it and waits for it to exit. A
 * non-zero exit is an error. For txt it returns "0~OK" without reading the file back. For the
 * other types it returns the edited content and deletes the file, and an empty file counts as no
 * input. The filename argument is overwritten.
 */
public static String EditString(String filedata,String filename,String type) {
	String ext="",str="";
	InputStream fi;
	int mt=0,fl;
	if (!type.equals("js") && !type.equals("xml") && !type.equals("sql")) {
		ext="txt";
		mt=1;
	} else {
		ext=type;
		mt=0;
	}
	if (os.equals("windows")) { 
		filename="C:/TEMP/ed001."+ext; 
		str="jsedit "+filename;
	} else if (os.equals("mac")) {
		filename="/private/tmp/ed001."+ext; 
		str="jsedit "+filename;
	} else if (os.equals("linux")) {
		filename="/tmp/ed001."+ext; 
		str="jsedit "+filename;
	} else return "1~"+os+" is not Supported!";
	try {
		FileWriter fout=new FileWriter(filename);
		fout.write(filedata);
		fout.close();
		Process ps = Runtime.getRuntime().exec(str);
		int val=ps.waitFor();
		if (val!=0) return "1~Command Execution Error";
		if (mt>=1) return "0~OK";
		fi=new FileInputStream(filename);
		fl=fi.available();
		if (fl<1) {
			fi.close();
			return "1~No Data Input";
		}
		byte[] data=new byte[fl];
		fi.read(data);
		fi.close();
		File file=new File(filename);
		file.delete();
		filedata=new String(data);
		return "0~"+filedata;
	} catch (Exception e) {
		return "1~"+e.getMessage();
	} 
}
/**
 * Joins with "~" the hardware addresses of non-loopback, non-virtual, non-point-to-point
 * interfaces, two uppercase hex digits per byte, e.g. "001A2B3C4D5E~...". The count check follows
 * each qualifying interface, so at most four addresses are returned.
 */
public static String MacAddress() {
	String macaddr="";
	int j=0;
    try {
    	Enumeration<NetworkInterface> NI=NetworkInterface.getNetworkInterfaces();
    	while (NI.hasMoreElements()) {     
    		NetworkInterface I=NI.nextElement();
    		if (!I.isLoopback() && !I.isVirtual() && !I.isPointToPoint()) {
    			byte mac[]=I.getHardwareAddress();     
    			if (mac!=null) { 
    				if (j>0) macaddr+="~";
    	            for(int i = 0; i<mac.length; i++) {
    	                macaddr+=String.format("%02X", mac[i]);
    	            }
    	            j++;
    	        }
    			if (j>3) break;
    		}  
    	}
    } catch(Exception e) { macaddr="";
    }
	return macaddr;
}
public static String IPAddr() {
	String ipadd="";
    try {
    	Enumeration<NetworkInterface> NI=NetworkInterface.getNetworkInterfaces();
    	// Scans qualifying interfaces in order and returns the first address that has a broadcast
    	// address; IPv6 addresses report none, so the result is an IPv4 address or "". The outer
    	// loop stops once ipadd is set, and the break leaves only the inner loop.
    	while (NI.hasMoreElements() && ipadd.isEmpty()) {     
    		NetworkInterface I=NI.nextElement();
    		if (!I.isLoopback() && !I.isVirtual() && !I.isPointToPoint()) {
    			for (InterfaceAddress I1 : I.getInterfaceAddresses()) 
    				if (I1 == null || I1.getBroadcast() == null) continue;
    				else {
    					ipadd=I1.getAddress().getHostAddress();
		    			break;
    				}
    		}  
    	}
    } catch(Exception e) { ipadd="";
    }
	return ipadd;
} 
// chain must end in an accepted root and every certificate must be currently valid
private static boolean isCertOk(KeyStore ks,String alias) {
	try {
		Certificate[] chain=ks.getCertificateChain(alias);
		if (chain==null) {
			doLog("Failed to get Certificate Chain!");
			return false;
		}
		// The last element of the chain is taken as the root, and its CN must contain one of two
		// fixed name fragments.
		String rootCN=getCN(((X509Certificate)chain[chain.length-1]).getSubjectDN().toString());
		if (!rootCN.contains("CCA India") && !rootCN.contains("CRIS")) {
			doLog("SubjectCN===>"+rootCN+" ... does not contain CCA India");
			return false;
		}
		for (int i=0;i<chain.length;i++) {
			X509Certificate C=(X509Certificate)chain[i];
			boolean valid=true;
			try {
				// checkValidity compares against the current time, so an expired intermediate or
				// root rejects the chain just as an expired signer does.
				C.checkValidity();
			} catch (Exception e) {
				doLog("Exception==>"+e.getMessage());
				valid=false;
			}
			if (!valid) {
				doLog(i+"th cert. in Chain is not Valid!");
				return false;
			}
		}
		return true;
	} catch (Exception e) {
		doLog("ERROR==>"+e.getMessage());
		return false;
	}
}
/**
 * Splits the DN on commas and returns the text after "CN=" in the first component whose attribute
 * is exactly CN; "CN=Test User, O=Org" gives "Test User", and a DN without a CN gives "".
 * Components are trimmed before the check, so spaces after commas do not matter.
 */
private static String getCN(String dn) throws Exception {
	String cn="";
	StringTokenizer st=new StringTokenizer(dn,",");
	while (st.hasMoreTokens()) {
		StringTokenizer st1=new StringTokenizer(st.nextToken().trim(),"=");
		if (st1.hasMoreTokens() && st1.nextToken().equals("CN")) {
			cn=st1.nextToken();
			break;
		}
	}
	return cn;
}
/**
 * The array is created with len bytes, so the length check never fails and the result is always
 * 2*len hex characters.
 */
private static String newKey(int len) { // returns hex key
	byte[] rb=new byte[len];
	new SecureRandom().nextBytes(rb);
	if (rb.length!=len) return null;
	return asHex(rb);
}
private static char[] HexChar = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
/**
 * Writes two uppercase digits per byte, high nibble first. Masking before the shift treats bytes
 * as unsigned: 0xAB (-85) gives 'A' from (0xAB & 0xF0)>>>4 = 10 and 'B' from 0xAB & 0xF = 11.
 */
private static String asHex(byte[] buf) {
	StringBuffer strbuf=new StringBuffer(buf.length*2);
	for (int i=0;i<buf.length;i++) {
		strbuf.append(HexChar[(buf[i] & 0xf0)>>>4]);
		strbuf.append(HexChar[buf[i] & 0xf]);
	}
	return strbuf.toString();
}
/**
 * Reads two characters per byte. Characters outside 0-9, a-f and A-F count as 0, so "1G" gives
 * 0x10 rather than an error. An odd-length string throws StringIndexOutOfBoundsException on its
 * last pair, which callers with a catch return as "1~message".
 */
private static byte[] asByte(String hex) {
	int len=hex.length();
	byte[] buf=new byte[len/2];
	int i=0,j=0;
	while (i<len) {
		char c1=hex.charAt(i);
		int hi;
		if (c1>='0' && c1<='9') hi=c1-'0';
		else if (c1>='a' && c1<='f') hi=c1-'a'+10;
		else if (c1>='A' && c1<='F') hi=c1-'A'+10;
		else hi=0;
		char c2=hex.charAt(i+1);
		int lo;
		if (c2>='0' && c2<='9') lo=c2-'0';
		else if (c2>='a' && c2<='f') lo=c2-'a'+10;
		else if (c2>='A' && c2<='F') lo=c2-'A'+10;
		else lo=0;
		buf[j]=(byte)(hi<<4 | lo);
		i+=2;
		j++;
	}
	return buf;
}
/**
 * Hashes the string's platform-charset bytes and returns uppercase hex: 32 characters here, 40 for
 * SHA1 and 64 for SHA2 below; any failure gives "".
 */
public static String MD5(String str) {
	try {
		MessageDigest md=MessageDigest.getInstance("MD5");
		md.update(str.getBytes());
		return asHex(md.digest());
	} catch (Exception e) { return "";
	}
}
public static String SHA1(String str) {
	try {
		MessageDigest md=MessageDigest.getInstance("SHA-1");
		md.update(str.getBytes());
		return asHex(md.digest());
	} catch (Exception e) { return "";
	}
}
public static String SHA2(String str) {
	try {
		MessageDigest md=MessageDigest.getInstance("SHA-256");
		md.update(str.getBytes());
		return asHex(md.digest());
	} catch (Exception e) { return "";
	}
}
/**
 * Converts through asByte, so invalid hex digits become zero nibbles instead of an error.
 */
public static String HexToBase64(String hex) {
	try {
		return DatatypeConverter.printBase64Binary(asByte(hex));
	} catch (Exception e) { return "";
	}
}
public static String Base64ToHex(String b64) {
	try {
		return asHex(DatatypeConverter.parseBase64Binary(b64));
	} catch (Exception e) { return "";
	}
}
/**
 * Fixed character pad for XOREnc and XORDec. Both index it modulo 1000, so it must hold at least
 * 1000 characters, and both sides must use the same text.
 */
private static char[] RandomString = "+Z<ifsb_6qB)px(^cIlVJ&uwYlY3pN24Za:h{~kW(0/^?p=eS/P''k(Zq7GQ3$O65XZ8Z_[Sg=gl!*T6z9}>GZ4P;qdmTD#ev098!H>ma_*B3;^cb^1%?n109lwC3]m<VT-n+W@q8ylzoh_;=a;yfO|7*lmBrGp8{4[7=Cv]vV'O_gH#OgEa<htIhc;|J97Ye_3}Tm]LGIyb5/r'T/*K%(#J22LkW~D|bR;{E6}8T]ou9K#@W#ttJ}d2(w=+BJYf'TWFTZ+D`+.`(78zL?4:LOX6$rH9$)#|B{1M&nB^G']e);-hxI$d*@s$D=H>!B^:*~n+,+`<xQA%S}N&re)B^,Ew5Cxl=h>Nu;LIjkV'vB>8E?uc>'e)Bdv5mdL*cl4#%[QuCQ2r{W4DbNPOt=O%a_zCCwVu3*<i*}jZry%~/xWPEbhrh$yKF7W&XMrq?=Z;3?G[d4}qTMnZM>4G4n7wbUmzo|(GW:ZK:X-cqtWNdeF@~(0{hpN(@8QhCdng0U$20YAZEx$!UxFx!&jIT'dvk6p.6pX:TBmO~^z#aTHF#dpqo*hK`]O;O`&?P}c^<<+g|:&vMuq'hL6K7!sMU]iX1ej}iw=1L!gM9{He2~,8857MT%,*^J'jP<veiyIq36sOA(0HU%_9:5X@~WJvi/C]0IV(tyqSHXUi?Ap?PqFE[#gT/c%a9uGqEzW`V.{8.%QW4qmHx,%dn('&[?=6yIzy}jr%})>-AqFhpP!<H~5oN,Q*UTeXJ8d[E^@O=*(0_5eE3i;gky@<O(Z3my*B/Q=ub4<dVknSw]Zq0vbHGZ3mIx<El(#+F-5PyCKfWP+'z[zs7Xi#c/8rv[%SfaQ33SmEkj=]^KTtv:}lus)_RGaBGK.<#$}yn~-oO$LX'u=eJ3evRnAHDmF1a{e@&sEg<TN|QwK2nt%flR%=&&C`VsKz;TeYD!hw:y~/?WB1g@SqaA}ju0bJAWw!'/Q37B6#wV(=37Wtb~ok7xn:dkWTi{&*"
		.toCharArray();
/**
 * XORs each character with the pad character at i mod 1000 and keeps only the low 8 bits of the
 * result as two hex digits, so characters above 0xFF lose their high byte. XORDec decodes the hex
 * and XORs each byte with the same pad position.
 */
public static String XOREnc(String str) {
	char[] hex=new char[2];
	char[] chars=str.toCharArray();
	int len=chars.length;
	String enc="";
	for (int i=0;i<len;i++) {
		int k=i%1000;
		byte b=(byte)(chars[i]^RandomString[k]);
		hex[0]=HexChar[(b & 0xf0)>>>4];
		hex[1]=HexChar[b & 0xf];
		enc+=new String(hex);
	}
	return enc;
}
public static String XORDec(String str) {
	byte[] buf=asByte(str);
	int len=buf.length;
	String dec="";
	for (int i=0;i<len;i++) {
		int k=i%1000;
		dec+=(char)(buf[i]^RandomString[k]);
	}
	return dec;
}
private static String SessionID = "";
private static String LoginID = "";
private static String APPID = "";
private static String APPAREA = "";
private static String AllowedSections = "";
private static String LoginHash = "";
private static String CodeHash = "";
/**
 * Up to 201 "appid|module" entries, indexed 0 to 200 by setApp and searched by getApp; entries
 * stay null until initApp fills them with empty strings.
 */
private static String[] ALLOWEDAPPS = new String[201];
/**
 * Pairs of form id and MD5 hash of its data, filled from the front by checkForm and emptied by
 * initApp.
 */
private static String[][] FormHash = new String[201][2];
/**
 * Resets all application, session and hash state. getApp and checkForm need it to have run first,
 * because they call equals on entries that start out null.
 */
public static void initApp() {
	for (int i=0;i<201;i++) ALLOWEDAPPS[i]="";
	SessionID="";
	LoginID="";
	APPID="";
	APPAREA="";
	AllowedSections="";
	LoginHash="";
	CodeHash="";
	for (int i=0;i<201;i++) {
		FormHash[i][0]="";
		FormHash[i][1]="";
	}
}
/**
 * Accepts only the first session after initApp; once SessionID is non-empty, later calls change
 * nothing. Login data shorter than 10 characters is not hashed and leaves LoginHash empty.
 */
public static void setSession(String sess,String login,String appid,String area,String sections,String logindata) {
	if (!SessionID.equals("")) return;
	SessionID=sess;
	LoginID=login;
	APPID=appid;
	APPAREA=area;
	AllowedSections=sections;
	if (logindata.length()<10) LoginHash="";
	else LoginHash=MD5(logindata);
}
/**
 * An indx above 200 is refused with an unflagged message, and a negative one throws, so call()
 * returns the exception's message. A later call with the same index replaces the entry.
 */
public static String setApp(int indx,String appid,String module) {
	if (indx>200) return "Too many Application for this User!";
	if (appid.length()<2) return appid+": APPID too Short!";
	if (module.length()<2) return module+": Module too Short!";
	ALLOWEDAPPS[indx]=appid+"|"+module;
	return "0~OK";
}
/**
 * Returns the index of the exact "appid|module" entry, or -1; the lowest index wins when
 * duplicates exist.
 */
public static int getApp(String appid,String module) {
	String app=appid+"|"+module;
	for (int i=0;i<201;i++) {
		if (ALLOWEDAPPS[i].equals(app)) return i;
	}
	return -1;
}
/**
 * Registers or checks the MD5 hash of a form's data. The scan runs from index 0. A slot with the
 * same formId returns the hash only if it matches, else "0". Reaching the first empty slot means
 * the form is new; with mode "" it is stored there and its hash returned. Data of 10 characters or
 * fewer, or an empty formId, gives "0". When all 201 slots are used, a new form returns "0".
 */
public static String checkForm(String formId,String formData,String mode) {
	String hash="";
	String ret="0";
	if (formId.length()<1) return "0";
	if (formData.length()>10) hash=MD5(formData);
	if (hash.length()<1) return "0";
	for (int i=0;i<201;i++) {
		if (FormHash[i][0].length()<1) {
			if (mode.equals("")) {
				FormHash[i][0]=formId;
				FormHash[i][1]=hash;
				ret=""+hash;
			}
			break;
		}
		if (!FormHash[i][0].equals(formId)) continue;
		if (FormHash[i][1].equals(hash)) ret=""+hash;
		break;
	}
	return ret;
}
/**
 * Same rule with a single slot: the first code of 10 or more characters seen with mode "" fixes
 * CodeHash, and afterwards only a code with the same MD5 returns its hash.
 */
public static String checkCode(String code,String mode) {
	if (code.length()<10) return "0";
	String hash=MD5(code);
	if (hash.length()<1) return "0";
	if (CodeHash.length()<1) {
		if (mode.equals("")) {
			CodeHash=hash;
			return ""+hash;
		}
		return "0";
	}
	if (CodeHash.equals(hash)) return ""+hash;
	return "0";
}
/**
 * Shows a modal, always-on-top open dialog filtered by comma-separated extensions (pfx,p12,cer,crt
 * by default). It returns the chosen path and records it in lastFile; a cancel or any error gives
 * "". Callers treat a result under five characters as no file.
 */
public static String SelectFile(String desc,String exts,String title) {
	if (desc.length()<1) desc="Certificates";
	if (exts.length()<1) exts="pfx,p12,cer,crt";
	try {
		String[] extlist=exts.split(",");
		JDialog.setDefaultLookAndFeelDecorated(true);
		// createDialog is overridden to make the dialog modal and keep it above other windows.
		JFileChooser fc=new JFileChooser() {
			@Override
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dlg=super.createDialog(parent);
				dlg.setAlwaysOnTop(true);
				dlg.setModal(true);
				return dlg;
			}
		};
		if (title!=null && !title.isEmpty()) fc.setDialogTitle(title);
		fc.setFileFilter(new FileNameExtensionFilter(desc,extlist));
		int ret=fc.showOpenDialog(null);
		File file=fc.getSelectedFile();
		if (ret!=JFileChooser.APPROVE_OPTION || file==null) return "";
		return lastFile=file.getPath();
	} catch (Exception e) {
		return "";
	}
}
public static String SelectFile(String desc,String exts) {
	return SelectFile(desc,exts,"");
}
/**
 * Shows a choice list and returns the plain text of the chosen option, or "" on cancel. Each of
 * the first 21 options (indices 0 to 20) is wrapped in an HTML table row with a radio-button look,
 * and the text is recovered from between <span> and </span>. Width is 10 pixels per character of
 * the longest option, at least 400, so a 50-character option gives 500.
 */
public static String ConfirmOption(String title,String msg,String[] opts) {
	if (opts==null || opts.length<1) return "";
	int len=opts.length;
	Object[] options=new Object[30];
	int maxlen=0;
	for (int i=0;i<len;i++) {
		if (i<=20 && opts[i]!=null) {
			int l=opts[i].length();
			if (l>maxlen) maxlen=l;
		}
	}
	int width=10*maxlen;
	if (width<400) width=400;
	for (int i=0;i<len;i++) {
		if (i<=20 && opts[i]!=null) 
			options[i]="<html><table border=1 cellspacing=0><tr valign=middle><td><input type=\"radio\" name=\"optRadio\" value=0></td><td width="
				+width+"><span>"+opts[i]+"</span></td></tr></table></html>";
	}
	// The first existing frame, if any, is set always-on-top and used as the dialog's parent.
	Frame[] frames=Frame.getFrames();
	Frame frame=null;
	if (frames.length>0) {
		frame=frames[0];
		try {
			frame.setAlwaysOnTop(true);
		} catch (Exception e) {}
	}
	JDialog.setDefaultLookAndFeelDecorated(true);
	String sel=(String)JOptionPane.showInputDialog(frame,msg,title,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
	if (sel==null || sel.length()<1) return "";
	int i0=sel.indexOf("<span>");
	// An option with empty text yields "", because its closing tag then sits at index 0, the same
	// result as a cancel.
	if (i0<1) return "";
	String rest=sel.substring(i0+6);
	int i1=rest.indexOf("</span>");
	if (i1<1) return "";
	return rest.substring(0,i1);
}
/**
 * Collects aliases whose key usage string contains usage, or all aliases when usage is empty. One
 * match is returned directly, several go to ConfirmOption, and none gives "". Filtering on "S"
 * keeps only certificates with the digitalSignature bit.
 */
private static String SelectAlias(KeyStore ks,String usage) {
	if (ks==null) return "";
	if (usage==null || usage.equals("")) usage="";
	String alias;
	try {
		int size=ks.size();
		if (size<1) return "";
		Enumeration<String> en=ks.aliases();
		if (en==null) return "";
		String[] aliases=new String[size];
		int n=0;
		while (en.hasMoreElements()) {
			String a=en.nextElement();
			String KU=KeyUsage((X509Certificate)ks.getCertificate(a));
			if (!usage.equals("") && !KU.contains(usage)) continue;
			aliases[n]=a;
			n++;
		}
		if (n<1) return "";
		if (n<2) alias=aliases[0];
		else alias=ConfirmOption("Select your "+(usage.equals("S")?"Signing ":usage.equals("E")?"Encryption ":"")+"Certificate",
				"This Token has multiple certificates.\nChoose the certificate with which you want to work.",aliases);
	} catch (Exception e) { alias="";
	}
	return alias;
}
/**
 * Lets the user pick a token slot from getSlots with token info and returns its id by cutting the
 * entry at '['; "2[Tok|1234|Maker]" gives "2". An entry without info has no '[' and comes back
 * whole.
 */
public static String SelectSlot(String larg) {
	String slotlist1=getSlots(larg,"Y");
	if (slotlist1.length()<1) return "";
	if (!slotlist1.substring(0,1).equals("0")) return "";
	slotlist1=slotlist1.substring(2);
	if (slotlist1.length()<1) return "";
	String slot=ConfirmOption("Select your e-Token","Choose the e-Token which contains your Certificate.",
			slotlist1.split("~"));
	int i0=slot.indexOf('[');
	if (i0>0) slot=slot.substring(0,i0);
	return slot;
}
/**
 * CertificateFactory accepts PKCS#7 input, so parsing the signature blob yields its embedded
 * certificates, and the first is returned. PKCS7Sign embeds only the signer's certificate, so for
 * its signatures that is the signer. Failure returns null and is logged.
 */
private static X509Certificate getSignCert(byte[] sigData) {
	X509Certificate C=null;
	try {
		ByteArrayInputStream bis=new ByteArrayInputStream(sigData);
		Iterator iter=CertificateFactory.getInstance("X.509").generateCertificates(bis).iterator();
		if (iter.hasNext()) C=(X509Certificate)iter.next();
		bis.close();
	} catch (Exception e) {
		C=null;
		doLog("Failed to Get Signer's Certificate!?");
	}
	return C;
}
/**
 * Makes a detached CMS signature over data's platform-charset bytes with SHA-1 as digest and
 * returns it in Base64. The key comes from a PFX, a token or the OS store, and its chain must pass
 * isCertOk. Only the first certificate of the chain is placed in the signature.
 */
public static String PKCS7Sign(String data,String ksType,String certFile,String ksPass,String withCert) {
	if (data==null) data="";
	if (ksPass==null) ksPass="";
	if (ksType==null || ksType.isEmpty()) ksType="PFX";
	if (certFile==null) certFile="";
	String alias="";
	X509Certificate C=null;
	String signed;
	try {
		if (ksType.equals("ET")) {
			String ksstr=getSlots("","");
			if (ksstr.length() < 1) return "1~Failed to detect eToken!?";
			if (ksstr.substring(0,1).equals("0")) {
				ksstr=ksstr.substring(2);
				if (ksstr.length() < 1)
					return "1~eToken Not Connected or Not Configured properly!";
			} else
				return ksstr;
		}
		KeyStore ks=getKeyStore(ksType,certFile,ksPass);
		if (ks==null) {
			if (ksType.equals("PFX")) lastPFX="";
			return "1~Failed to load KeyStore. Check Password "+
					(ksType.equals("ET")?"or Configure the eToken again!":"!");
		}
		if (ks.size()>0) {
			// lastAlias is reused when this keystore holds it; otherwise the user picks among
			// signing certificates.
			if (lastAlias.length()>0) C=(X509Certificate)ks.getCertificate(lastAlias);
			if (C==null) alias=SelectAlias(ks,"S");
			else alias=lastAlias;
		}
		if (alias.isEmpty()) return "1~Failed to Locate Signing Key!";
		if (!isCertOk(ks,alias)) {
			lastAlias="";
			return "1~This is Not a Valid Certificate!\nPlease Use proper Certificate issued by a CA authorized by CCA India.";
		}
		PrivateKey pk;
		if (ksPass!=null && !ksPass.isEmpty()) pk=(PrivateKey)ks.getKey(alias,ksPass.toCharArray());
		else pk=(PrivateKey)ks.getKey(alias,null);
		if (pk==null) {
			lastAlias="";
			devicePin="";
			return "1~Failed to load Private Key!";
		}
		if (C==null) C=(X509Certificate)ks.getCertificate(alias);
		if (C==null) {
			devicePin="";
			return "1~Failed to read Certificate!";
		}
		Certificate[] chain=ks.getCertificateChain(alias);
		// Signing runs on SunRsaSign for PFX keys and on the keystore's own provider otherwise, so
		// token keys are used through the token's provider.
		Provider pvdr=ksType.equals("PFX")?Security.getProvider("SunRsaSign"):ks.getProvider();
		ArrayList<Certificate> certList=new ArrayList<>();
		certList.add(chain[0]);
		CertStore certStore=CertStore.getInstance("Collection",new CollectionCertStoreParameters(certList));
		if (certStore==null) return "1~Failed to create CertStore!";
		CMSSignedDataGenerator gen=new CMSSignedDataGenerator();
		gen.addSigner(pk,C,CMSSignedDataGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(certStore);
		// The false argument leaves the content out of the SignedData, so PKCS7VerifySign must be
		// given the same data again.
		CMSSignedData sd=gen.generate(new CMSProcessableByteArray(data.getBytes()),false,pvdr);
		if (sd==null) return "1~Failed to Generate Signed Data!";
		byte[] encoded=sd.getEncoded();
		if (encoded==null) return "1~Failed to Generate Signed Data!!";
		signed=DatatypeConverter.printBase64Binary(encoded);
		// A Base64 result under 1000 characters is treated as a failed signature and returned with
		// the error flag; PKCS7VerifySign applies its own lower bound of 1000 decoded bytes.
		if (signed.length()<1000) return "1~"+signed;
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
	return "0~"+signed;
}
/**
 * Checks a detached Base64 CMS signature against data. The signer certificate is the first one
 * found inside the signature. The reply is "0~VALID" or "0~INVALID" followed by that certificate
 * in hex; parse errors come back with flag 1.
 */
public static String PKCS7VerifySign(String data,String sigdata) {
	if (sigdata==null || sigdata.length()<1) return "1~No Signature to Verify!";
	if (data==null) data="";
	String result="INVALID";
	try {
		byte[] sig=DatatypeConverter.parseBase64Binary(sigdata);
		if (sig==null || sig.length<1000) return "1~Bad Signature to Verify!";
		byte[] bytes=data.getBytes();
		if (bytes==null || bytes.length<1) return "1~Bad Data to Verify!?";
		X509Certificate signCert=getSignCert(sig);
		if (signCert==null) return "1~Failed to extract Certificate from Signature!?";
		// addProvider changes nothing when the BouncyCastle provider is already installed, so
		// repeating it on each verification leaves one instance.
		Security.addProvider(new BouncyCastleProvider());
		CMSSignedData sd=new CMSSignedData(new CMSProcessableByteArray(bytes),new ByteArrayInputStream(sig));
		// Only the first SignerInformation is verified; any other signers are not examined.
		SignerInformation signer=(SignerInformation)sd.getSignerInfos().getSigners().iterator().next();
		if (signer.verify(signCert,"BC")) result="VALID";
		return "0~"+result+"~"+asHex(signCert.getEncoded());
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
}
/**
 * Empties both chunk buffers. It must run before a new PDF is uploaded with setData, because
 * SignPDF joins Data slots from index 0 up to the first null.
 */
public static void initData() {
	for (int i=0;i<16;i++) {
		SignedData[i]=null;
		Data[i]=null;
	}
}
/**
 * Stores a chunk in the first empty slot, so chunks must arrive in order; returns "ERR" when all
 * 16 slots are used.
 */
public static String setData(String data) {
	for (int i=0;i<16;i++) {
		if (Data[i]==null || Data[i].isEmpty()) {
			Data[i]=data;
			return "0~OK";
		}
	}
	return "ERR";
}
/**
 * Returns chunk indx of the last large signed PDF once, then clears it; an out-of-range or already
 * fetched index gives "".
 */
public static String getSignedData(int indx) {
	if (indx<0 || indx>15) return "";
	if (SignedData[indx]==null || SignedData[indx].isEmpty()) return "";
	String data=SignedData[indx];
	SignedData[indx]=null;
	return data;
}
/**
 * Signs a PDF with a certificate whose chain passes isCertOk and returns the signed file in
 * Base64. The PDF comes from pdfData, from the Data chunks when pdfData is empty, or from a file
 * the user picks. The reply is "0~byteLength~fileName~base64~thumbprint~expiry". fileName is "@"
 * for data input, and base64 becomes a chunk count for large results.
 */
public static String SignPDF(String ksType,String certFile,String ksPass,String pdfData) {
	if (ksType==null || ksType.isEmpty()) ksType="PFX";
	if (certFile==null) certFile="";
	if (ksPass==null) ksPass="";
	String alias="";
	String prevAlias="";
	X509Certificate C=null;
	try {
		String fname;
		if ((pdfData==null || pdfData.isEmpty()) && Data[0]!=null) {
			pdfData="";
			// Concatenates chunks in slot order up to the first null, so an upload of n chunks
			// must fill slots 0 to n-1.
			for (int i=0;i<16 && Data[i]!=null;i++) pdfData+=Data[i];
		}
		if (pdfData!=null && !pdfData.isEmpty()) fname="@";
		else {
			pdfData="";
			fname=SelectFile("PDF File","pdf,PDF,Pdf","Select PDF file to Sign");
			if (fname==null || fname.isEmpty()) return "1~PDF File Not Selected";
		}
		if (ksType.equals("PFX") && certFile.length()<5) {
			// A PFX remembered from an earlier successful PFX signing is reused before the user is
			// asked for a file.
			if (lastPFX.length()>4) certFile=lastPFX;
			else certFile=SelectFile("Certificates","","Select your PFX Certificate File to Sign");
			if (certFile.length()<5) return "1~PFX Certificate File is Required!";
		}
		KeyStore ks=getKeyStore(ksType,certFile,ksPass);
		if (ks==null) return "1~Failed to load KeyStore. Check Password"+
				(ksType.equals("ET")?" or Configure the eToken again!":"!");
		// The signing alias comes from SelectAlias among certificates with the S usage; unlike
		// PKCS7Sign and XMLSign, lastAlias is not consulted.
		if (ks.size()>0) {
			if (prevAlias.length()>0) C=(X509Certificate)ks.getCertificate(prevAlias);
			if (C==null) alias=SelectAlias(ks,"S");
			else alias=prevAlias;
		}
		if (alias.isEmpty()) return "1~Failed to Locate Signing Certificate!";
		if (isCertOk(ks,alias)) {
			PrivateKey pk;
			if (ksPass!=null && !ksPass.isEmpty()) pk=(PrivateKey)ks.getKey(alias,ksPass.toCharArray());
			else pk=(PrivateKey)ks.getKey(alias,null);
			if (pk==null) {
				devicePin="";
				return "1~Failed to load Private Key!";
			}
			if (C==null) C=(X509Certificate)ks.getCertificate(alias);
			if (C==null) {
				devicePin="";
				return "1~Failed to read Certificate!";
			}
			Certificate[] chain=ks.getCertificateChain(alias);
			// The chain must hold at least two certificates, so a certificate standing alone is
			// refused.
			if (C==null || chain==null || chain.length<2) {
				devicePin="";
				return "1~Failed to load Certificate Chain!";
			}
			byte[] pdfBytes;
			if (fname.equals("@")) {
				pdfBytes=DatatypeConverter.parseBase64Binary(pdfData);
			} else {
				InputStream fis=new FileInputStream(fname);
				int fl=fis.available();
				// available() is used as the file size, and files over MAXPDFSIZE are refused
				// before reading.
				if (fl>MAXPDFSIZE) {
					fis.close();
					return "1~File Size too large!";
				}
				pdfBytes=new byte[fl];
				fis.read(pdfBytes);
				fis.close();
				doLog("pdfBytes size==>"+pdfBytes.length);
				System.out.println("pdfBytes size==>"+pdfBytes.length);
			}
			PdfReader reader=new PdfReader(pdfBytes);
			// top is the upper edge of page 1. The rectangle below spans x 10 to 90 and y top-90
			// to top-10, an 80-by-80 point box in the top-left corner of page 1.
			int top=(int)reader.getPageSize(1).top();
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			// The final true opens the stamper in append mode, so the signature is added as an
			// incremental update after the original bytes; '\0' keeps the PDF version.
			PdfStamper stamper=PdfStamper.createSignature(reader,bos,'\0',null,true);
			PdfSignatureAppearance sap=stamper.getSignatureAppearance();
			// pk signs and chain is embedded in the signature; the null CRL argument means no
			// revocation data is added.
			sap.setCrypto(pk,chain,null,PdfSignatureAppearance.WINCER_SIGNED);
			sap.setReason("Document for IREPS");
			sap.setLocation("New Delhi");
			sap.setVisibleSignature(new Rectangle(90.0F,top-10,10.0F,top-90),1,null);
			stamper.close();
			byte[] signedBytes=bos.toByteArray();
			bos.close();
			// length is the raw signed byte count, reported even when the Base64 text is split
			// into chunks.
			int length=signedBytes.length;
			String signed=DatatypeConverter.printBase64Binary(signedBytes);
			int slen=signed.length();
			doLog("Total Size of Signed(Encoded) Data==>"+slen);
			System.out.println("Total Size of Signed(Encoded) Data==>"+slen);
			// Base64 text over 4,000,000 characters is split into 2,000,000-character chunks for
			// getSignedData, and the count replaces the data. For 5,000,000 characters, two full
			// chunks are taken, the loop stops with 1,000,000 left, and that rest becomes chunk 3,
			// so signed is "3". Over 32,000,000 characters the chunks overflow the 16 slots and
			// the request ends in the catch.
			if (slen>4000000) {
				for (int i=0;i<16;i++) SignedData[i]=null;
				int parts=0;
				for (;slen>2000000;slen=signed.length()) {
					SignedData[parts++]=signed.substring(0,2000000);
					signed=signed.substring(2000000);
				}
				if (slen>0) SignedData[parts++]=signed;
				signed=""+parts;
			}
			// For file input only the base name is returned, taken after the last / or, when there
			// is none, after the last \.
			if (!fname.equals("@")) {
				int i0=fname.lastIndexOf("/");
				if (i0<0) i0=fname.lastIndexOf("\\");
				if (i0>0) fname=fname.substring(i0+1);
			}
			SignerCertificate=asHex(C.getEncoded());
			SignerThumbPrint=getThumbPrint(C);
			if (ksType.equals("PFX")) lastPFX=certFile;
			String expiry=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(C.getNotAfter()).toUpperCase();
			return "0~"+length+"~"+fname+"~"+signed+"~"+SignerThumbPrint+"~"+expiry;
		}
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
	// Reached when isCertOk rejects the chain.
	return "1~This is Not a Valid Certificate!\nPlease Use proper Certificate issued by a CA authorized by CCA India.";
}
public static String SignPDF(String ksType,String certFile,String ksPass) {
	return SignPDF(ksType,certFile,ksPass,"");
}
/**
 * Returns "1" if the named file exists in a fixed subfolder of the home directory, "0" if not or
 * on error, and "" for an empty name.
 */
public static String existsFile(String fname) {
	if (fname==null || fname.isEmpty()) return "";
	try {
		if (!new File(userhome+"/IREPS/"+fname).exists()) return "0";
		return "1";
	} catch (Exception e) {
		return "0";
	}
}
/**
 * Reads a whole file by path: over 4,000,000 bytes gives "BIGFILE", and errors give "ERR". Any
 * mode other than empty or PLAIN treats the content as doEncryptData output and decrypts it.
 */
public static String readFile(String fname,String mode) {
	if (fname==null || fname.isEmpty()) return "";
	try {
		InputStream fis=new FileInputStream(fname);
		int fl=fis.available();
		if (fl>4000000) {
			fis.close();
			return "BIGFILE";
		}
		byte[] fdata=new byte[fl];
		fis.read(fdata);
		fis.close();
		if (mode==null || mode.isEmpty() || mode.equals("PLAIN")) return new String(fdata);
		return doDecryptData(new String(fdata));
	} catch (Exception e) {
		doLog("File Read Error: "+e.getMessage());
		return "ERR";
	}
}
public String readFile(String fname) {
	if (fname==null || fname.isEmpty()) return "";
	return readFile(fname,"");
}
/**
 * Writes data to dir/fname, encrypted with doEncryptData unless mode is empty or PLAIN. dir
 * "SELECT" forces a directory dialog even when lastDir is set, and an empty dir falls back to
 * lastDir and then to the dialog. Returns the full path on success, "ERR|path" on failure and ""
 * when the dialog is cancelled.
 */
public static String writeFile(String data,String fname,String dir,String mode) {
	if (fname==null || fname.isEmpty()) return "ERR";
	boolean encrypt=true;
	if (mode==null || mode.isEmpty() || mode.equals("PLAIN")) encrypt=false;
	if (dir!=null && !dir.isEmpty()) {
		if (dir.equals("SELECT")) dir="";
	} else if (lastDir!=null && !lastDir.isEmpty()) dir=lastDir;
	if (dir!=null && !dir.isEmpty()) {
		String ret;
		if (encrypt) ret=doWriteFile(doEncryptData(data),dir+"/"+fname);
		else ret=doWriteFile(data,dir+"/"+fname);
		if (ret.equals("")) return ""+dir+"/"+fname;
		return "ERR|"+dir+"/"+fname;
	}
	JDialog.setDefaultLookAndFeelDecorated(true);
	JFileChooser fc=new JFileChooser() {
		@Override
		protected JDialog createDialog(Component parent) throws HeadlessException {
			JDialog dlg=super.createDialog(parent);
			dlg.setAlwaysOnTop(true);
			dlg.setModal(true);
			return dlg;
		}
	};
	fc.setDialogTitle("Select Directory Location to Save");
	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	String seldir="";
	if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
		File file=fc.getSelectedFile();
		if (file!=null) seldir=file.getAbsolutePath();
		doLog("Selected Directory==>"+seldir);
		if (doWriteFile(encrypt?doEncryptData(data):data,seldir+"/"+fname).equals("")) return ""+seldir+"/"+fname;
		return "ERR|"+seldir+"/"+fname;
	}
	return "";
}
public String writeFile(String data,String fname,String dir) {
	return writeFile(data,fname,dir,"");
}
/**
 * AES-128-CBC with a constant key and IV from the hex literals below, with Base64 output.
 * doDecryptData holds the same two literals, and the pair round-trips only while they stay
 * identical.
 */
public static String doEncryptData(String data) {
	try {
		byte[] keyb=asByte("7F3A91C4E25B08D6A1C3F59E2B7D4068");
		SecretKeySpec skeySpec=new SecretKeySpec(keyb,0,16,"AES");
		byte[] iv=asByte("C18E5F2A9B3D7604E1F2A85C3B9D0E67");
		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv,0,16);
		Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,skeySpec,ivParamsSpec);
		byte[] encrypted=cipher.doFinal(data.getBytes());
		if (encrypted.length<16) return "ERR";
		return DatatypeConverter.printBase64Binary(encrypted);
	} catch (Exception e) {
		doLog("Encryption Error: "+e.getMessage());
		return "ERR";
	}
}
/**
 * Returns "NODATA" when the Base64 text decodes to nothing and "ERR" on any failure, such as a
 * padding mismatch from other input.
 */
private static String doDecryptData(String data) {
	try {
		byte[] keyb=asByte("7F3A91C4E25B08D6A1C3F59E2B7D4068");
		byte[] encrypted=DatatypeConverter.parseBase64Binary(data);
		if (encrypted.length<1) return "NODATA";
		SecretKeySpec skeySpec=new SecretKeySpec(keyb,0,16,"AES");
		byte[] iv=asByte("C18E5F2A9B3D7604E1F2A85C3B9D0E67");
		IvParameterSpec ivParamsSpec=new IvParameterSpec(iv,0,16);
		Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,skeySpec,ivParamsSpec);
		byte[] decrypted=cipher.doFinal(encrypted);
		return new String(decrypted);
	} catch (Exception e) {
		doLog("Decryption Error: "+e.getMessage());
		return "ERR";
	}
}
/**
 * The path needs a directory part, meaning a separator at index 1 or later, so "/file" or a bare
 * name fails with a message dialog. Missing directories are created. Returns "" on success and
 * records the directory in lastDir; each failure clears lastDir, so writeFile does not fall back
 * to that location. Empty data is refused.
 */
private static String doWriteFile(String data,String fname) {
	if (fname==null || fname.isEmpty()) return "ERR";
	if (data==null || data.isEmpty()) return "ERR";
	int i0=fname.lastIndexOf("/");
	if (i0<0) i0=fname.lastIndexOf("\\");
	if (i0<1) {
		doLog("File Write Error: Bad File Name!");
		lastDir="";
		ShowMsg("File Write Error: Bad File Name!");
		return "ERR";
	}
	String dir=fname.substring(0,i0);
	try {
		File file=new File(dir);
		file.mkdirs();
		if (!file.exists()) {
			lastDir="";
			doLog("File Write Error: Failed to Create Directory!");
			ShowMsg("File Write Error: Failed to Create Directory!");
			return "ERR";
		}
		FileWriter fw=new FileWriter(fname);
		fw.write(data);
		fw.flush();
		fw.close();
		lastDir=dir;
		return "";
	} catch (Exception e) {
		doLog("ERROR: "+e.getMessage());
		lastDir="";
		return "ERR";
	}
}
private static void ShowMsg(String msg) {
	try {
		JOptionPane.showMessageDialog(null,msg);
	} catch (Exception e) {}
}
/**
 * A default identity Transformer writes an XML declaration before the root, which XMLSign cuts off
 * by searching for the root tag. Errors come back as text starting with "ERROR: " instead of an
 * exception.
 */
private static String Document2Xml(Document doc) {
	try {
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc),new StreamResult(bos));
		return bos.toString();
	} catch (Exception e) {
		return "ERROR: "+e.getMessage();
	}
}
/**
 * Produces an enveloped XML signature over
 * <DigitalSignature><FORMDATA>data</FORMDATA><Indicator/></DigitalSignature> and returns it
 * without the data. The ds:Signature goes inside Indicator, and the reference URI "" covers the
 * whole document. The enveloped-signature transform leaves the Signature element out of the
 * digest. XMLVerifySign rebuilds the FORMDATA element from the data to check it.
 */
public static String XMLSign(String data,String ksType,String certFile,String ksPass,String withCert) {
	if (data==null) data="";
	if (ksPass==null) ksPass="";
	if (!ksType.equals("PFX") && !ksType.equals("ET") && !ksType.equals("STORE")) return "1~Invalid ksType!";
	if (certFile.length()<5 && ksType.equals("PFX")) {
		if (lastPFX.length()>4) certFile=lastPFX;
		else certFile=SelectFile("Certificates","","Select your Certificate File (PFX) to Sign");
		if (certFile.length()<5) return "1~PFX Cert.File is Required!";
	}
	String alias="";
	X509Certificate C=null;
	String signed;
	try {
		if (ksType.equals("ET")) {
			String ksstr=getSlots("","");
			if (ksstr.length() < 1) return "1~Failed to detect eToken!?";
			if (ksstr.substring(0,1).equals("0")) {
				ksstr=ksstr.substring(2);
				if (ksstr.length() < 1)
					return "1~eToken Not Connected or Not Configured properly!";
			} else
				return ksstr;
		}
		KeyStore ks=getKeyStore(ksType,certFile,ksPass);
		if (ks==null) {
			if (ksType.equals("PFX")) lastPFX="";
			return "1~Failed to load KeyStore. Check Password "+
					(ksType.equals("ET")?"or Configure the eToken again!":"!");
		}
		if (ks.size()>0) {
			if (lastAlias.length()>0) C=(X509Certificate)ks.getCertificate(lastAlias);
			if (C==null) alias=SelectAlias(ks,"S");
			else alias=lastAlias;
		}
		if (alias.isEmpty()) return "1~Failed to Locate Signing Key!";
		if (!isCertOk(ks,alias)) {
			lastAlias="";
			return "1~This is Not a Valid Certificate!\nPlease Use proper Certificate issued by a CA authorized by CCA India.";
		}
		PrivateKey pk;
		if (ksPass!=null && !ksPass.isEmpty()) pk=(PrivateKey)ks.getKey(alias,ksPass.toCharArray());
		else pk=(PrivateKey)ks.getKey(alias,null);
		if (pk==null) {
			lastAlias="";
			devicePin="";
			return "1~Failed to load Private Key!";
		}
		if (C==null) C=(X509Certificate)ks.getCertificate(alias);
		if (C==null) {
			devicePin="";
			return "1~Failed to read Certificate!";
		}
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(true);
		Document doc=dbf.newDocumentBuilder().newDocument();
		Element root=doc.createElement("DigitalSignature");
		Element formData=doc.createElement("FORMDATA");
		Element indicator=doc.createElement("Indicator");
		formData.appendChild(doc.createTextNode(data));
		root.appendChild(formData);
		root.appendChild(indicator);
		doc.appendChild(root);
		// The parent node of the DOMSignContext decides where the Signature element is inserted,
		// and the mapping puts the ds prefix on its elements.
		DOMSignContext dsc=new DOMSignContext(pk,indicator);
		dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#","ds");
		XMLSignatureFactory fac=XMLSignatureFactory.getInstance("DOM");
		// SHA-256 digest, inclusive canonicalization without comments, and RSA-SHA256 as the
		// signature method.
		Reference ref=fac.newReference("",
				fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256",null),
				Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
				(TransformParameterSpec)null)),null,null);
		SignedInfo si=fac.newSignedInfo(fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
				(C14NMethodParameterSpec)null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				(SignatureMethodParameterSpec)null),Collections.singletonList(ref));
		KeyInfoFactory kif=fac.getKeyInfoFactory();
		fac.newXMLSignature(si,
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(C)))))
				.sign(dsc);
		String xml=Document2Xml(doc);
		int i0=xml.indexOf("<DigitalSignature>");
		if (i0>0) xml=xml.substring(i0);
		// Line breaks are removed, so the result is a single line starting at the root element.
		signed=xml.replaceAll("\r|\n","");
		// Unless withCert is N or n, the KeyInfo subtree loses its ds prefix and declares the XML
		// signature namespace as its default instead. KeyInfo lies inside Signature, which the
		// enveloped transform excludes, and outside SignedInfo, so this rewrite does not affect
		// validation.
		if (!withCert.equals("N") && !withCert.equals("n")) {
			signed=signed.replaceAll("ds:X509Data","X509Data").replaceAll("ds:X509Certificate","X509Certificate")
					.replaceAll("ds:KeyInfo","KeyInfo")
					.replaceAll("<KeyInfo>","<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
		} else {
			// drop the KeyInfo element
			int i1=signed.indexOf("<ds:KeyInfo>");
			int i2=signed.indexOf("</ds:KeyInfo>");
			// 13 is the length of "</ds:KeyInfo>", so the closing tag is removed as well.
			if (i1>0 && i2>i1) signed=signed.substring(0,i1)+signed.substring(i2+13);
		}
		// the form data itself is not returned with the signature
		int i1=signed.indexOf("<FORMDATA>");
		int i2=signed.indexOf("</FORMDATA>");
		// 11 is the length of both "</FORMDATA>" and "<FORMDATA/>"; the self-closing form appears
		// when data is empty.
		if (i1>0 && i2>i1) signed=signed.substring(0,i1)+signed.substring(i2+11);
		else {
			int i3=signed.indexOf("<FORMDATA/>");
			if (i3>0) signed=signed.substring(0,i3)+signed.substring(i3+11);
		}
		SignerCertificate=asHex(C.getEncoded());
		SignerThumbPrint=getThumbPrint(C);
		// Only a successful signature updates lastAlias, the signer fields and lastPFX.
		lastAlias=alias;
		if (ksType.equals("PFX")) lastPFX=certFile;
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
	return "0~"+signed;
}
/**
 * Puts data back as the FORMDATA element right after "<DigitalSignature>" (18 characters),
 * escaping &, < and > so the parsed text equals data. The result is parsed with DOCTYPE
 * declarations refused. The certificate is certStr in Base64, or the first X509Certificate in the
 * signature when certStr is under 100 characters. The reply is "0~VALID~certHex", or
 * "0~INVALID..." naming the parts that failed.
 */
public static String XMLVerifySign(String data,String xmlsig,String certStr) {
	if (xmlsig==null || xmlsig.length()<1) return "1~No Signature to Verify!";
	if (data==null) data="";
	int i0=xmlsig.indexOf("<DigitalSignature>");
	if (i0<0) return "1~Bad Signature!";
	i0+=18;
	String escaped=data.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	String xml="<DigitalSignature><FORMDATA>"+escaped+"</FORMDATA>"+xmlsig.substring(i0);
	String status;
	try {
		ByteArrayInputStream bis=new ByteArrayInputStream(xml.getBytes());
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
		Document doc=dbf.newDocumentBuilder().parse(bis);
		bis.close();
		if (certStr==null || certStr.length()<100) {
			NodeList certs=doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","X509Certificate");
			if (certs.getLength()<1) return "1~Certficate Required for Verification!";
			certStr=certs.item(0).getTextContent();
			if (certStr==null || certStr.length()<100) return "1~Failed to get Certficate for Verification!";
		}
		CertificateFactory cf=CertificateFactory.getInstance("X.509");
		ByteArrayInputStream cis=new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certStr));
		PublicKey publickey=cf.generateCertificate(cis).getPublicKey();
		cis.close();
		if (publickey==null) return "1~Failed to get Public Key!";
		NodeList sigs=doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","Signature");
		if (sigs.getLength()<1) return "1~Failed to Locate Signature Element";
		XMLSignatureFactory fac=XMLSignatureFactory.getInstance("DOM");
		DOMValidateContext ctx=new DOMValidateContext(publickey,sigs.item(0));
		XMLSignature signature=fac.unmarshalXMLSignature(ctx);
		if (signature.validate(ctx)) return "0~VALID~"+Base64ToHex(certStr);
		// report which parts failed
		boolean sv=signature.getSignatureValue().validate(ctx);
		// A changed data string leaves the SignatureValue check passing but fails the one
		// reference, giving "INVALID Reference"; a bad signature value gives "INVALID
		// SignatureValue" instead.
		status="INVALID"+(sv?"":" SignatureValue");
		Iterator iter=signature.getSignedInfo().getReferences().iterator();
		while (iter.hasNext()) {
			Reference ref=(Reference)iter.next();
			if (ref==null) break;
			boolean rv=ref.validate(ctx);
			status+=(rv?"":" Reference");
		}
	} catch (Exception e) {
		return "1~"+e.getMessage();
	}
	return "0~"+status+"~"+Base64ToHex(certStr);
}
/**
 * Appends the message and a newline to PKIServer.log in the working directory, creating the file
 * when missing; write errors go to standard output and never reach the caller.
 */
private static void doLog(String msg) {
	try {
		String logfile=System.getProperty("user.dir")+"/PKIServer.log";
		File file=new File(logfile);
		if (!file.exists()) file.createNewFile();
		FileOutputStream fos=new FileOutputStream(file,true);
		fos.write(msg.getBytes());
		fos.write("\n".getBytes());
		fos.close();
	} catch (Exception e) {
		System.out.println("Error in writing log - "+e.getLocalizedMessage());
	}
}
}
