/*
 * Runs PKIServer's token jobs against a SoftHSM2 token that the class setup builds fresh. Setup
 * makes the test certificates and wipes and reinitialises the token directory. It then registers
 * the library through addPKCS11, reads the token's slot number from the getSlots listing and
 * imports the sign and enc keys from their PFX files onto the token. Each test sends its commands
 * through onToken, which picks "pkitest" in the token dialog. All tests share the logged-in
 * provider and etoken.cfg, and the last test deletes and then rewrites that file.
 */
package frm;

import static frm.PKIServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

/** The eToken jobs on a SoftHSM2 token of the tests' own (SOFTHSM2_CONF points at target/softhsm2.conf). */
public class EtokenTest {
	static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * Suffix for token commands: the ET keystore type with the PIN that init-token sets below.
	 */
	static final String ET = ",ksType:ET,passwd:1234";

	@BeforeClass
	public static void token() throws Exception {
		TestCerts.make();
		File tokens = new File("target/tokens");
		// Clearing the directory leaves only the token made below, so the slot lookup finds one
		// pkitest entry.
		new ProcessBuilder("rm", "-rf", tokens.getPath()).start().waitFor();
		tokens.mkdirs();
		// SoftHSM2 finds its token directory through this file, so it has to be written before
		// softhsm2-util runs.
		Files.writeString(new File("target/softhsm2.conf").toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
		// Setup stops here unless the tool exits with 0, because every later step needs this
		// token.
		assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "pkitest", "--pin", "1234",
				"--so-pin", "5678").inheritIO().start().waitFor());
		// addPKCS11 then writes the file anew, and configuresTheLibraryAndListsSlots checks its
		// exact content.
		new File("target/etoken.cfg").delete();
		TestCerts.answer(""); // the user agrees to load the library
		call("cmd:addPKCS11,act:save add,lib:" + LIB); // 1~: SoftHSM2's free slot holds no token that opens
		// The greedy ".*" swallows every earlier slot, so the group keeps the digits just before
		// "[pkitest|". For example, "0~0[..]~1234[pkitest|ab|SoftHSM project]" becomes "1234".
		String slot = call("cmd:getSlots,withInfo:Y").replaceAll(".*[~]([0-9]+)\\[pkitest\\|.*", "$1");
		// This relies on the calls above having registered a provider whose name ends in that slot
		// number. Without it, getProvider gives null and getInstance fails.
		KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11-eToken-" + slot));
		// A null stream with the PIN logs into the token.
		token.load(null, "1234".toCharArray());
		for (String name : new String[] {"sign", "enc"}) {
			KeyStore pfx = KeyStore.getInstance("PKCS12");
			pfx.load(new FileInputStream(TestCerts.DIR + "/" + name + ".pfx"), "secret".toCharArray());
			String alias = pfx.aliases().nextElement();
			// The key gets no password of its own because the token login protects it.
			token.setKeyEntry(alias, pfx.getKey(alias, "secret".toCharArray()), null, pfx.getCertificateChain(alias));
		}
	}

	/** Calls cmd, answering the token choice with the test token. */
	static String onToken(String cmd) throws Exception {
		// The answering thread must be started before call, because call blocks until the dialog
		// is closed.
		java.util.concurrent.CompletableFuture<String> title = TestCerts.answer("pkitest");
		String r = call(cmd);
		// The test fails with a timeout if no dialog showed within ten seconds.
		assertEquals("Select your e-Token", title.get(10, java.util.concurrent.TimeUnit.SECONDS));
		return r;
	}

	@Test
	public void configuresTheLibraryAndListsSlots() throws Exception {
		assertEquals("name=eToken\nlibrary=" + LIB, Files.readString(new File("target/etoken.cfg").toPath()));
		assertEquals(LIB, call("cmd:ETLib"));
		// Expects exactly two slot numbers after the "0~" status.
		assertTrue(call("cmd:getSlots").matches("0~[0-9]+~[0-9]+"));
		// With info, each slot number is followed by [label|serial|manufacturer].
		assertTrue(call("cmd:getSlots,withInfo:Y").matches("0~.*[0-9]+\\[pkitest\\|[0-9a-f]+\\|SoftHSM project\\].*"));
	}

	@Test
	public void listsAndReadsTokenCertificates() throws Exception {
		assertTrue(onToken("cmd:CertList,kstype:ET,passwd:1234").contains("signer~Signer~Test CCA India Root~"));
		assertEquals("1", call("cmd:hasPKCS11"));
		// substring(2) drops the "0~" status. usage:E asks for the encryption certificate.
		String hex = onToken("cmd:getCert,kstype:ET,passwd:1234,usage:E");
		assertTrue(call("cmd:CertDetail,certstr:" + hex.substring(2)).startsWith("0~CN=Encrypter~"));
	}

	@Test
	public void signsWithTheTokenKey() throws Exception {
		// Clears the remembered key choice, so the token dialog that onToken waits for appears
		// again.
		call("cmd:resetLastAlias");
		String sig = onToken("cmd:PKCS7Sign,data:hello" + ET);
		assertTrue(call("cmd:PKCS7VerifySign,data:hello,sigdata:" + sig.substring(2)).startsWith("0~VALID~"));
		String xml = onToken("cmd:XMLSign,data:abc,ksType:ET,ksPass:1234");
		assertTrue(call("cmd:XMLVerifySign,data:abc,xmlsig:" + xml.substring(2)).startsWith("0~VALID~"));
		// In the SignPDF reply, the fourth "~" field holds the signed PDF in Base64.
		String pdf = onToken("cmd:SignPDF" + ET + ",pdfData:" + SigningTest.pdf(0));
		SigningTest.assertSigned(pdf.split("~")[3]);
	}

	@Test
	public void cryptsWithTheTokenKey() throws Exception {
		call("cmd:resetLastAlias");
		String sig = onToken("cmd:Crypt,action:SIGN,KeyCert:K,data:doc" + ET);
		// For VERIFY, the signature travels in the certFile field.
		assertEquals("0~VALID", call("cmd:Crypt,action:VERIFY,KeyCert:C,ksType:CERT,data:doc,certFile:" + sig.substring(2)));
		String enc = call("cmd:Crypt,action:ENCRYPT,KeyCert:C,ksType:CERT,data:for token,certFile:" + TestCerts.DIR + "/enc.cer");
		// Cleared again so that the decryption also shows the dialog.
		call("cmd:resetLastAlias");
		assertEquals("0~for token", onToken("cmd:Crypt,action:DECRYPT,KeyCert:K,data:" + enc.substring(2) + ET));
	}

	@Test
	public void refusesWrongPinLibraryAndMissingConfiguration() throws Exception {
		for (Provider p : Security.getProviders()) // a token stays logged in: log out so that the PIN is asked again
			if (p.getName().contains("eToken")) ((AuthProvider) p).logout();
		// A wrong PIN must make the keystore load fail.
		assertTrue(onToken("cmd:CertList,kstype:ET,passwd:9999").startsWith("1~Failed to load KeyStore"));
		TestCerts.answer("");
		// /etc/hostname is not a PKCS#11 library, so adding it is expected to fail once the prompt
		// is agreed to.
		assertTrue(call("cmd:addPKCS11,act:add,lib:/etc/hostname").startsWith("1~"));
		new File("target/etoken.cfg").delete();
		// With etoken.cfg gone, ET commands are refused before any dialog.
		assertEquals("1~Please Configure the eToken first!", call("cmd:PKCS7Sign,data:x,ksType:ET"));
		TestCerts.answer("Cancel");
		// Cancelling the library prompt gives "Library Not Allowed!".
		assertEquals("1~Library Not Allowed!", call("cmd:getSlots,lib:" + LIB));
		TestCerts.answer("");
		// Puts the configuration back so tests that run after this one still find the library.
		assertEquals("0~OK", call("cmd:addPKCS11,act:save,lib:" + LIB));
	}
}
