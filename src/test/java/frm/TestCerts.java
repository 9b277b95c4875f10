/*
 * Builds, once per JVM, a small RSA test PKI in target/certs: a self-signed root, and PFX and CER
 * pairs for signing, encryption, a self-signed signer and an expired signer. It also builds
 * two.pfx, which holds two signing keys under the root. Every key store uses the password
 * "secret". answer starts a background poller that finds the next Swing dialog showing, fills in a
 * file or list choice, presses OK or Cancel and hands back the dialog title. The tests rely on
 * this because commands block while their dialog is open.
 */
package frm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Test helper: certificates made at test time under a "CCA India" test root, and a hand on the dialogs. */
class TestCerts {
	/**
	 * Absolute, so paths passed to the server do not depend on its working directory.
	 */
	static final String DIR = new File("target/certs").getAbsolutePath();
	/**
	 * Milliseconds in a day: 24×60×60×1000.
	 */
	static final long DAY = 86400000L;
	/**
	 * Filled by make and needed by pfx and cert, so make sets them before anything is issued under
	 * the root.
	 */
	static KeyPair rootKeys;
	static X509Certificate root;

	/**
	 * Synchronized with a null check on root, so repeated calls from each test's setup build the
	 * files only once.
	 */
	static synchronized void make() throws Exception {
		if (root != null) return;
		// Registers BouncyCastle for the "BC" provider name used when generating certificates.
		Security.addProvider(new BouncyCastleProvider());
		new File(DIR).mkdirs();
		rootKeys = keys();
		root = cert("Test CCA India Root", rootKeys, null, KeyUsage.keyCertSign, 0);
		pfx("sign", "signer", "Signer", KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 0);
		pfx("enc", "encrypter", "Encrypter", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, 0);
		pfx("self", "self", null, KeyUsage.digitalSignature, 0);
		// With days -10, validity runs from 11 days ago to 9 days ago, so the certificate has
		// already expired.
		pfx("expired", "old", "Old Signer", KeyUsage.digitalSignature, -10);
		KeyStore two = KeyStore.getInstance("PKCS12");
		two.load(null, null);
		for (String a : new String[] {"first", "second"}) {
			KeyPair k = keys();
			two.setKeyEntry(a, k.getPrivate(), "secret".toCharArray(),
					new Certificate[] {cert(a, k, rootKeys.getPrivate(), KeyUsage.digitalSignature, 0), root});
		}
		two.store(new FileOutputStream(DIR + "/two.pfx"), "secret".toCharArray());
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// 2048-bit keys give the 256-byte signature values that SigningTest searches for.
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate for cn, issued by the root (or self-signed where issuerKey is null), valid from days-1 to days+365. */
	static X509Certificate cert(String cn, KeyPair k, PrivateKey issuerKey, int usage, int days) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setSubjectDN(new X509Principal("CN=" + cn));
		// Any issuer key other than null is named as the root, so callers pass the root key.
		g.setIssuerDN(new X509Principal("CN=" + (issuerKey == null ? cn : "Test CCA India Root")));
		g.setNotBefore(new Date(System.currentTimeMillis() + (days - 1) * DAY));
		// Valid from one day before days; the end is 365 days ahead when days is 0, otherwise
		// days+1. With days 0, that is yesterday to a year ahead.
		g.setNotAfter(new Date(System.currentTimeMillis() + (days == 0 ? 365 : days + 1) * DAY));
		g.setPublicKey(k.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSA");
		// Key usage is marked critical.
		g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		// A self-signed certificate is signed with its own private key.
		return g.generate(issuerKey == null ? k.getPrivate() : issuerKey, "BC");
	}

	/** DIR/name.pfx (password secret) with one key under the root, or self-signed where cn is null; its certificate as DIR/name.cer. */
	static void pfx(String name, String alias, String cn, int usage, int days) throws Exception {
		KeyPair k = keys();
		X509Certificate c = cn == null ? cert("Self Signed", k, null, usage, days) : cert(cn, k, rootKeys.getPrivate(), usage, days);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Root-issued entries carry the chain with the root; self-signed entries carry only
		// themselves.
		ks.setKeyEntry(alias, k.getPrivate(), "secret".toCharArray(), cn == null ? new Certificate[] {c} : new Certificate[] {c, root});
		ks.store(new FileOutputStream(DIR + "/" + name + ".pfx"), "secret".toCharArray());
		// The certificate in DER form, as read by the CERT key store type.
		try (FileOutputStream o = new FileOutputStream(DIR + "/" + name + ".cer")) {
			o.write(c.getEncoded());
		}
	}

	/** Answers the next dialog that shows: the file chooser with that path, or the list entry holding that text, then OK (Cancel
	 * where pick is Cancel); gives its title. */
	static CompletableFuture<String> answer(String pick) {
		CompletableFuture<String> title = new CompletableFuture<>();
		new Thread(() -> {
			// Up to 300 rounds of 100 ms, about 30 seconds, ending early once a dialog was
			// answered. If none shows, the future never completes and the caller's wait times out.
			for (int i = 0; i < 300 && !title.isDone(); i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) try {
						// Two passes on the Swing thread: the first makes the file or list choice,
						// and the second presses the button. This way, the selection is in place
						// before OK is pressed.
						SwingUtilities.invokeAndWait(() -> press(w, pick, false));
						SwingUtilities.invokeAndWait(() -> press(w, pick, true));
						title.complete(((JDialog) w).getTitle());
					} catch (Exception e) {
						title.completeExceptionally(e);
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the polling without completing the future.
					return;
				}
			}
		}).start();
		return title;
	}

	private static void press(Container c, String pick, boolean ok) {
		for (Component k : c.getComponents()) {
			if (!ok && k instanceof JFileChooser) {
				((JFileChooser) k).setSelectedFile(new File(pick));
				((JFileChooser) k).approveSelection();
			} else if (!ok && k instanceof JList) {
				JList<?> l = (JList<?>) k;
				for (int i = 0; i < l.getModel().getSize(); i++)
					if (String.valueOf(l.getModel().getElementAt(i)).contains(pick)) l.setSelectedIndex(i);
			} else if (ok && k instanceof JButton && (pick.equals("Cancel") ? pick : "OK").equals(((JButton) k).getText())) ((JButton) k).doClick();
			else if (k instanceof Container) press((Container) k, pick, ok);
		}
	}
}
