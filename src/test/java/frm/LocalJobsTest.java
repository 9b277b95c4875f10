/*
 * Checks PKIServer jobs that need no key store: hashes, hex and Base64 conversion, symmetric
 * ciphers, station details, files, the script editor and the app registry. Most checks send
 * "cmd:name,key:value" strings through PKIServer.call, where a "0~" or "1~" prefix marks success
 * or error. Others call PKIServer's static helpers directly. File work stays under target. The
 * editor test drives a real window with xdotool, so it needs a display.
 */
package frm;

import static frm.PKIServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

public class LocalJobsTest {
	/**
	 * Absolute path of target, used as the base for file names the tests pass to the server.
	 */
	static final String TMP = new File("target").getAbsolutePath();
	/** The folder under the home directory (target in the tests) that existsFile reads. */
	static final String APP_DIR = TMP + "/IREPS";

	/**
	 * Gives the digest as uppercase hex, the form the hash commands are expected to return without
	 * a status prefix.
	 */
	static String hex(String algorithm, String s) throws Exception {
		return DatatypeConverter.printHexBinary(MessageDigest.getInstance(algorithm).digest(s.getBytes()));
	}

	@Test
	public void hashesAndConverts() throws Exception {
		assertEquals(hex("MD5", "abc"), call("cmd:MD5,str:abc"));
		assertEquals(hex("SHA-1", "abc"), call("cmd:SHA1,str:abc"));
		assertEquals(hex("SHA-256", "abc"), call("cmd:SHA2,str:abc"));
		assertEquals(hex("SHA-256", "d\u00e9j\u00e0 vu"), call("cmd:SHA2,str:d\u00e9j\u00e0 vu")); // every byte of the UTF-8 text
		// 414243 is "ABC", whose Base64 form is "QUJD".
		assertEquals("QUJD", call("cmd:HexToBase64,hex:414243"));
		assertEquals("414243", call("cmd:Base64ToHex,b64:QUJD"));
	}

	@Test
	public void ciphersRoundTripAndRefuseShortKeys() {
		// The key is 48 characters long. The AES calls use its last 32, and the four-character
		// "0123" is refused as too short.
		String key = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
		String des = call("cmd:DES3Encrypt,data:plain text,key:" + key);
		// substring(2) drops the "0~" before the ciphertext is passed back.
		assertEquals("0~plain text", call("cmd:DES3Decrypt,key:" + key + ",data:" + des.substring(2)));
		String aes = call("cmd:AESEncrypt,data:plain text,sesskey:" + key.substring(16));
		assertEquals("0~plain text", call("cmd:AESDecrypt,sesskey:" + key.substring(16) + ",data:" + aes.substring(2)));
		assertEquals("1~Key too Short!", call("cmd:AESEncrypt,data:x,sesskey:0123"));
		// XOREnc must give something other than the plain hex of the input, and XORDec must undo
		// it.
		String xor = PKIServer.XOREnc("secret");
		assertNotEquals(DatatypeConverter.printHexBinary("secret".getBytes()), xor);
		assertEquals("secret", PKIServer.XORDec(xor));
	}

	@Test
	public void readsStationDetails() {
		// One or more MAC addresses, each as 12 uppercase hex digits, joined by "~".
		assertTrue(call("cmd:MacAddress").matches("[0-9A-F]{12}(~[0-9A-F]{12})*"));
		// Accepts IPv4 or IPv6, including a "%" zone suffix.
		assertTrue(call("cmd:IPAddr").matches("[0-9a-f.:%]+"));
		// ServerTest shows getVersion answering java.version, so this expects a Java 17 runtime.
		assertTrue(call("cmd:getVersion").startsWith("17"));
		// The rest of the test is skipped on a machine that has a real station key.
		assumeFalse(new File("/etc/WKSTN/StationKey.dat").exists());
		assertEquals("1~/etc/WKSTN/StationKey.dat (No such file or directory)", call("cmd:StationKey"));
	}

	@Test
	public void writesAndReadsTempAndTextFiles() throws Exception {
		assertEquals("0~OK", call("cmd:ToFile,fname:pki-test.txt,data:line one"));
		assertEquals("0~line one", call("cmd:ReadFile,filename:pki-test.txt"));
		Files.writeString(new File(TMP, "note.xml").toPath(), "<a/>");
		// A full path is refused until SelectFile has chosen that file; after the choice, the same
		// ReadFile succeeds.
		assertEquals("1~File Not Selected!", call("cmd:ReadFile,filename:" + TMP + "/note.xml"));
		TestCerts.answer(TMP + "/note.xml");
		assertEquals(TMP + "/note.xml", call("cmd:SelectFile,exts:xml"));
		assertEquals("0~<a/>", call("cmd:ReadFile,filename:" + TMP + "/note.xml"));
		// ToFile takes only a bare name, so an absolute path is refused. ".." and names without an
		// extension are refused as well.
		assertEquals("1~Bad File Name!", call("cmd:ToFile,fname:" + TMP + "/x.txt,data:x"));
		assertEquals("1~Bad File Name!", call("cmd:ReadFile,filename:" + TMP + "/../x.txt"));
		assertEquals("1~Bad File Name!", call("cmd:ReadFile,filename:noextension"));
		// A .pdf is refused by type even though the name is well formed.
		assertEquals("1~File Type Not Allowed!", call("cmd:ReadFile,filename:" + TMP + "/x.pdf"));
	}

	@Test
	public void writesPlainAndEncryptedFilesAndKnowsThem() throws Exception {
		call("cmd:getVersion");
		// writeFile returns the full path it wrote. PLAIN stores the text as is, and ENC stores it
		// in a form only readFile with ENC turns back.
		assertEquals(TMP + "/files/plain.txt", PKIServer.writeFile("open", "plain.txt", TMP + "/files", "PLAIN"));
		assertEquals("open", PKIServer.readFile(TMP + "/files/plain.txt", "PLAIN"));
		PKIServer.writeFile("hidden", "enc.txt", TMP + "/files", "ENC");
		assertNotEquals("hidden", Files.readString(new File(TMP, "files/enc.txt").toPath()));
		assertEquals("hidden", PKIServer.readFile(TMP + "/files/enc.txt", "ENC"));
		// Written into APP_DIR because that is the folder existsFile looks in.
		PKIServer.writeFile("known", "known.txt", APP_DIR, "PLAIN");
		assertEquals("1", PKIServer.existsFile("known.txt"));
		assertEquals("0", PKIServer.existsFile("none.txt"));
		// The folder "SELECT" makes writeFile ask for a folder, which the dialog thread answers
		// with target/chosen. The folder is created before the dialog opens.
		TestCerts.answer(TMP + "/chosen");
		new File(TMP, "chosen").mkdirs();
		assertEquals(TMP + "/chosen/sel.txt", PKIServer.writeFile("picked", "sel.txt", "SELECT", "PLAIN"));
		TestCerts.answer(TMP + "/chosen");
		PKIServer.writeFile("sealed", "sealed.txt", "SELECT", "ENC");
		assertEquals("sealed", PKIServer.readFile(TMP + "/chosen/sealed.txt", "ENC"));
	}

	/** Edits the next jsedit window: appends text, then OK. */
	static void edit(String append) throws Exception {
		// Waits for the jsedit window, moves to the end of the text, types the suffix, then moves
		// focus to OK and presses it. The process is started without waiting, because call blocks
		// until the window closes. The suffix must not hold a single quote.
		new ProcessBuilder("sh", "-c", "xdotool search --sync --name jsedit windowfocus --sync; sleep 1; xdotool key ctrl+End type '"
				+ append + "'; xdotool key ctrl+Tab Tab Return").start();
	}

	@Test
	public void editsScriptsAndShowsOtherText() throws Exception {
		edit(" // edited");
		assertEquals("0~var a=1; // edited", call("cmd:EditString,type:js,data:var a=1;"));
		edit("");
		// A log window only shows its text, so the reply is OK rather than the text.
		assertEquals("0~OK", call("cmd:EditString,type:log,data:read only"));
	}

	@Test
	public void keepsTheAppRegistryAndFormHashes() {
		assertEquals("1", call("cmd:initApp"));
		assertEquals("0~OK", call("cmd:setApp,indx:3,appid:TENDERS,module:tender"));
		assertEquals("3", call("cmd:getApp,appid:TENDERS,module:tender"));
		// -1 marks an appid/module pair that was never set.
		assertEquals("-1", call("cmd:getApp,appid:TENDERS,module:other"));
		// An index of 201 is refused.
		assertEquals("Too many Application for this User!", call("cmd:setApp,indx:201,appid:TENDERS,module:x"));
		assertEquals("1", call("cmd:setSession,sess:s1,login:me,appid:TENDERS,logindata:x"));
		String hash = PKIServer.MD5("form data 123");
		// With an empty mode, checkForm returns the MD5 of the data and records it under f1. CHECK
		// gives back that hash for the same data and "0" for different data.
		assertEquals(hash, PKIServer.checkForm("f1", "form data 123", ""));
		assertEquals(hash, PKIServer.checkForm("f1", "form data 123", "CHECK"));
		assertEquals("0", PKIServer.checkForm("f1", "form data 456", "CHECK"));
		// checkCode is expected to return the MD5 for one code and "0" for the other.
		assertEquals(PKIServer.MD5("code 123456"), PKIServer.checkCode("code 123456", ""));
		assertEquals("0", PKIServer.checkCode("code 654321", ""));
	}
}
