/*
 * Exercises signing, verifying and encrypting with key stores in files: the PFX and CER files from
 * TestCerts. Before each test, the certificates are ensured, the remembered alias is cleared and
 * the data buffer is reset, so no test inherits another's choice or leftover chunks. The tests
 * cover PKCS#7, XML and PDF signatures, the Crypt command, session-key encryption, the chooser
 * dialogs and refusals. pdf and assertSigned are also used by EtokenTest.
 */
package frm;

import static frm.PKIServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

public class SigningTest {
	/**
	 * Ends in DIR plus "/", so a test appends only the file name.
	 */
	static final String PFX = ",ksType:PFX,passwd:secret,certFile:" + TestCerts.DIR + "/";

	@Before
	public void reset() throws Exception {
		TestCerts.make();
		call("cmd:resetLastAlias");
		call("cmd:initData");
	}

	@Test
	public void listsReadsAndDetailsCertificates() {
		String list = call("cmd:CertList,kstype:PFX,passwd:secret,certfile:" + TestCerts.DIR + "/sign.pfx");
		// Fields: alias, subject CN, issuer CN, two more fields, 40 uppercase hex digits,
		// lowercase hex, then the usage letters SN.
		assertTrue(list, list.matches("0~signer~Signer~Test CCA India Root~[^~]+~[^~]+~[0-9A-F]{40}~[0-9a-f]+~SN"));
		String hex = call("cmd:getCert,kstype:PFX,passwd:secret,usage:S,certfile:" + TestCerts.DIR + "/sign.pfx");
		assertTrue(call("cmd:CertDetail,certstr:" + hex.substring(2)).startsWith("0~CN=Signer~CN=Test CCA India Root~"));
		// The encryption certificate's usage field is E.
		assertTrue(call("cmd:CertList,kstype:CERT,certfile:" + TestCerts.DIR + "/enc.cer").matches("0~Encrypter~Test CCA India Root~.*~E"));
	}

	@Test
	public void pkcs7SignatureVerifiesForItsDataOnly() {
		String sig = call("cmd:PKCS7Sign,data:hello" + PFX + "sign.pfx");
		assertTrue(sig, sig.startsWith("0~"));
		String valid = call("cmd:PKCS7VerifySign,data:hello,sigdata:" + sig.substring(2));
		// After VALID, the reply holds the signer certificate in hex; 30 is the DER SEQUENCE tag
		// it starts with.
		assertTrue(valid, valid.startsWith("0~VALID~30"));
		byte[] der = DatatypeConverter.parseBase64Binary(sig.substring(2));
		// Scans back from the end, stopping at i+3 within bounds, for an OCTET STRING with length
		// 0x0100 (256 bytes). That is the size of a 2048-bit RSA signature. The value starts at
		// i+4, so i+9 flips one bit in its sixth byte.
		for (int i = der.length - 4; i > 0; i--)
			if (der[i] == 4 && der[i + 1] == (byte) 0x82 && der[i + 2] == 1 && der[i + 3] == 0) { // the signature value
				der[i + 9] ^= 1;
				break;
			}
		String tampered = DatatypeConverter.printBase64Binary(der);
		// A broken signature still gets status 0, with INVALID.
		assertTrue(call("cmd:PKCS7VerifySign,data:hello,sigdata:" + tampered).startsWith("0~INVALID~30"));
		// Changed data fails earlier, at the digest check, and gets status 1.
		assertEquals("1~message-digest attribute value does not match calculated value",
				call("cmd:PKCS7VerifySign,data:hellO,sigdata:" + sig.substring(2)));
	}

	@Test
	public void xmlSignatureVerifiesWithAndWithoutItsCertificate() {
		// The data holds XML special characters, which must survive signing and verification.
		String xml = call("cmd:XMLSign,data:a<b>&c,ksType:PFX,ksPass:secret,certFile:" + TestCerts.DIR + "/sign.pfx");
		assertTrue(xml, xml.startsWith("0~<DigitalSignature>") && xml.contains("<X509Certificate>"));
		// Hex of the certificate used by the last signing.
		String cert = PKIServer.getSignerCertificate();
		assertEquals("0~VALID~" + cert, call("cmd:XMLVerifySign,data:a<b>&c,xmlsig:" + xml.substring(2)));
		// Changing one character of the data breaks the reference digest.
		assertTrue(call("cmd:XMLVerifySign,data:a<b>&C,xmlsig:" + xml.substring(2)).startsWith("0~INVALID Reference~"));
		// withCert:N leaves KeyInfo out, so verifying needs certStr. certStr is given in Base64,
		// converted from the hex certificate.
		String bare = call("cmd:XMLSign,data:x,ksType:PFX,withCert:N,ksPass:secret,certFile:" + TestCerts.DIR + "/sign.pfx");
		assertFalse(bare.contains("KeyInfo"));
		String b64 = call("cmd:HexToBase64,hex:" + cert);
		assertEquals("0~VALID~" + cert, call("cmd:XMLVerifySign,data:x,xmlsig:" + bare.substring(2) + ",certStr:" + b64));
	}

	/**
	 * The image is raw 8-bit, 3 components, (imageBytes/3000) by 1000 pixels. For 3000000 that is
	 * 1000×1000×3 = 3000000 bytes. The fixed seed gives the same noise each run, and noise keeps
	 * the PDF large.
	 */
	static String pdf(int imageBytes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document d = new Document();
		PdfWriter.getInstance(d, out);
		d.open();
		d.add(new Paragraph("To be signed"));
		if (imageBytes > 0) {
			byte[] noise = new byte[imageBytes];
			new Random(1).nextBytes(noise);
			d.add(Image.getInstance(imageBytes / 3000, 1000, 3, 8, noise));
		}
		d.close();
		return DatatypeConverter.printBase64Binary(out.toByteArray());
	}

	static void assertSigned(String b64) throws Exception {
		AcroFields fields = new PdfReader(DatatypeConverter.parseBase64Binary(b64)).getAcroFields();
		// Exactly one signature field, and it must verify.
		assertEquals(1, fields.getSignatureNames().size());
		assertTrue(fields.verifySignature((String) fields.getSignatureNames().get(0)).verify());
	}

	@Test
	public void signsPdfGivenWholeOrInPartsAndHandsLargeResultsOut() throws Exception {
		String r = call("cmd:SignPDF" + PFX + "sign.pfx,pdfData:" + pdf(0));
		assertSigned(r.split("~")[3]);
		// The fifth field is expected to match the thumbprint of the signer used.
		assertEquals(PKIServer.getSignerThumbprint(), r.split("~")[4]);
		String big = pdf(3000000);
		// Sends the Base64 PDF in chunks of 1500000 characters; Math.min trims the last chunk.
		for (int i = 0; i < big.length(); i += 1500000)
			assertEquals("0~OK", call("cmd:setData,data:" + big.substring(i, Math.min(big.length(), i + 1500000))));
		// Without pdfData, SignPDF signs the buffered chunks. A large result comes back as "@"
		// with the number of pieces to fetch.
		String[] parts = call("cmd:SignPDF" + PFX + "sign.pfx").split("~");
		assertEquals("@", parts[2]);
		String joined = "";
		for (int i = 0; i < Integer.parseInt(parts[3]); i++) joined += call("cmd:getSignedData,indx:" + i);
		// Once all pieces have been fetched, asking again gives an empty string.
		assertEquals("", call("cmd:getSignedData,indx:0"));
		assertSigned(joined);
	}

	@Test
	public void cryptsAndSignsWithKeyAndCertificate() {
		String enc = call("cmd:Crypt,action:ENCRYPT,KeyCert:C,ksType:CERT,data:secret text,certFile:" + TestCerts.DIR + "/enc.cer");
		// Encrypting to the certificate and decrypting with the private key in enc.pfx.
		assertEquals("0~secret text", call("cmd:Crypt,action:DECRYPT,KeyCert:K,data:" + enc.substring(2) + PFX + "enc.pfx"));
		// The other direction: encrypting with the private key and decrypting with the
		// certificate.
		enc = call("cmd:Crypt,action:ENCRYPT,KeyCert:K,data:by key" + PFX + "enc.pfx");
		assertEquals("0~by key", call("cmd:Crypt,action:DECRYPT,KeyCert:C,ksType:CERT,data:" + enc.substring(2) + ",certFile:" + TestCerts.DIR + "/enc.cer"));
		String sig = call("cmd:Crypt,action:SIGN,KeyCert:K,data:doc" + PFX + "sign.pfx").substring(2);
		// For VERIFY, the signature goes in certFile. Changing "doc" to "dog" must give INVALID.
		assertEquals("0~VALID", call("cmd:Crypt,action:VERIFY,KeyCert:C,ksType:CERT,data:doc,certFile:" + sig));
		assertEquals("0~INVALID", call("cmd:Crypt,action:VERIFY,KeyCert:C,ksType:CERT,data:dog,certFile:" + sig));
	}

	@Test
	public void sessionKeyIsSentEncryptedForTheEncryptionCertificate() {
		String cert = call("cmd:getCert,kstype:CERT,certfile:" + TestCerts.DIR + "/enc.cer").substring(2);
		// Starts a session keyed for the encryption certificate; EncryptData then uses its session
		// key.
		assertEquals("0~OK", call("cmd:StartSession,certstr:" + cert));
		String data = call("cmd:EncryptData,data:payload").substring(2);
		// EndSession returns the session key encrypted for that certificate. Decrypting it with
		// enc.pfx gives the key that AESDecrypt needs.
		String key = call("cmd:EndSession");
		String plainKey = call("cmd:Crypt,action:DECRYPT,KeyCert:K,data:" + key.substring(2) + PFX + "enc.pfx").substring(2);
		assertEquals("0~payload", PKIServer.AESDecrypt(data, plainKey));
		// After EndSession, the session is gone.
		assertEquals("1~Session Not Initialized for Encryption!", call("cmd:EncryptData,data:x"));
		String signCert = call("cmd:getCert,kstype:CERT,certfile:" + TestCerts.DIR + "/sign.cer").substring(2);
		// sign.cer carries only signature key usages, so it is refused for a session.
		assertEquals("1~This is Not an Encryption Certificate!", call("cmd:StartSession,certstr:" + signCert));
	}

	@Test
	public void dialogsChooseTheFileAndTheCertificate() throws Exception {
		String two = TestCerts.DIR + "/two.pfx";
		TestCerts.answer(two);
		assertEquals(two, call("cmd:SelectFile,title:Pick"));
		// two.pfx holds two keys, so a chooser appears, and the entry containing "second" is
		// picked.
		java.util.concurrent.CompletableFuture<String> title = TestCerts.answer("second");
		assertTrue(call("cmd:XMLSign,data:x,ksType:PFX,ksPass:secret,certFile:" + two).startsWith("0~"));
		assertEquals("Select your Signing Certificate", title.get(10, TimeUnit.SECONDS));
		assertTrue(call("cmd:CertDetail,certstr:" + PKIServer.getSignerCertificate()).startsWith("0~CN=second~"));
		// No answer is armed here, so this relies on the chosen alias being reused without a
		// dialog.
		call("cmd:XMLSign,data:y,ksType:PFX,ksPass:secret,certFile:" + two);
		assertTrue(call("cmd:CertDetail,certstr:" + PKIServer.getSignerCertificate()).startsWith("0~CN=second~"));
	}

	@Test
	public void refusesBadCertificatesAndRequests() {
		String refused = "1~This is Not a Valid Certificate!";
		// The self-signed and the expired certificates are both refused as invalid.
		assertTrue(call("cmd:PKCS7Sign,data:x" + PFX + "self.pfx").startsWith(refused));
		assertTrue(call("cmd:XMLSign,data:x,ksType:PFX,ksPass:secret,certFile:" + TestCerts.DIR + "/expired.pfx").startsWith(refused));
		assertTrue(call("cmd:PKCS7Sign,data:x,ksType:PFX,passwd:wrong,certFile:" + TestCerts.DIR + "/sign.pfx").startsWith("1~"));
		assertTrue(call("cmd:CertList,kstype:PFX,passwd:secret,certfile:/nowhere/none.pfx").startsWith("1~"));
		assertEquals("1~Invalid ksType!", call("cmd:CertList,kstype:JKS,certfile:x.jks"));
		assertEquals("1~Invalid action!", call("cmd:Crypt,action:HASH,KeyCert:K"));
		assertEquals("1~KeyCert should be K or C!", call("cmd:Crypt,action:SIGN,KeyCert:X"));
	}
}
