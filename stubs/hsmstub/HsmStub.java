/*
 * HSM stand-in: NOT a hardware security module and NOT secure. It stands in for the HSM that
 * these machines lack, speaks the wire format of ../shared/hsm-protocol.md on 127.0.0.1 only,
 * and computes for real: SM2, SM3 and SM4 with BouncyCastle, triple DES with the JDK's DESede.
 * Key tokens carry the key material in clear: 24 header characters (for DES keys the key type and
 * length, padded with 0), then the key in hex.
 *
 * Start: java -cp <classes and bcprov> hsmstub.HsmStub PORT
 */
package hsmstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class HsmStub implements Runnable {
	static final String OK = "0000";
	static final String UNKNOWN_COMMAND = "0001";
	static final String BAD_FIELD = "0002";
	static final String BAD_SIGNATURE = "0003";

	private static final String NO_KEK = repeat('0', 72);
	private static final String FILLER = repeat('0', 32);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ECDomainParameters SM2;
	static {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		SM2 = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
	}

	private final ServerSocket server;

	/** Listens on 127.0.0.1 at port; port 0 takes a free one. */
	public HsmStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		HsmStub stub = new HsmStub(Integer.parseInt(args[0]));
		System.out.println("HSM stand-in listening on 127.0.0.1:" + stub.getPort());
		stub.run();
	}

	/** Accepts connections until closed, each served on its own thread. */
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "hsm-stub-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Starts a stand-in on a free port, accepting on a daemon thread. */
	public static HsmStub start() throws IOException {
		HsmStub stub = new HsmStub(0);
		Thread t = new Thread(stub, "hsm-stub");
		t.setDaemon(true);
		t.start();
		return stub;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] request = new byte[in.readUnsignedShort()];
				in.readFully(request);
				byte[] reply = handle(request);
				if (reply != null) {
					out.writeShort(reply.length);
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the caller closed the connection
		}
	}

	/** One request body in, one reply body out; null where the command has no reply. */
	byte[] handle(byte[] request) {
		String cmd = request.length < 39 ? "" : ascii(request, 32, 7);
		if ("HSM_QTN".equals(cmd)) {
			System.out.println("HSM " + cmd + " -> no reply");
			return null;
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		String rc;
		try {
			rc = execute(cmd, new Fields(request, 39), result);
		} catch (RuntimeException | java.security.GeneralSecurityException e) {
			rc = BAD_FIELD;
		}
		System.out.println("HSM " + cmd + " -> " + rc);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(request, 0, Math.min(32, request.length));
		write(reply, FILLER + rc);
		if (OK.equals(rc)) {
			reply.write(result.toByteArray(), 0, result.size());
		}
		return reply.toByteArray();
	}

	private String execute(String cmd, Fields f, ByteArrayOutputStream out)
			throws java.security.GeneralSecurityException {
		switch (cmd) {
		case "SM2_KPG": {
			f.expect("2");
			f.end();
			ECKeyPairGenerator generator = new ECKeyPairGenerator();
			generator.init(new ECKeyGenerationParameters(SM2, RANDOM));
			AsymmetricCipherKeyPair pair = generator.generateKeyPair();
			BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
			String xy = point(((ECPublicKeyParameters) pair.getPublic()).getQ());
			write(out, token("SM2PUB", xy) + token("SM2PRI", hex32(d) + xy));
			return OK;
		}
		case "SM2_DSG": {
			BigInteger d = new BigInteger(material(f.text(216), 192).substring(0, 64), 16);
			f.expect("2");
			byte[] id = f.lv();
			byte[] data = f.lv();
			f.end();
			SM2Signer signer = new SM2Signer();
			signer.init(true, new ParametersWithID(
					new ParametersWithRandom(new ECPrivateKeyParameters(d, SM2), RANDOM), id));
			signer.update(data, 0, data.length);
			byte[] sign;
			try {
				sign = signer.generateSignature();
			} catch (org.bouncycastle.crypto.CryptoException e) {
				return BAD_FIELD;
			}
			write(out, String.format("%04X", sign.length));
			out.write(sign, 0, sign.length);
			return OK;
		}
		case "SM2_DSV": {
			String xy = material(f.text(152), 128);
			ECPoint q = SM2.getCurve().createPoint(new BigInteger(xy.substring(0, 64), 16),
					new BigInteger(xy.substring(64), 16));
			f.expect("2");
			byte[] id = f.lv();
			byte[] data = f.lv();
			byte[] sign = f.lv();
			f.end();
			SM2Signer verifier = new SM2Signer();
			verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(q, SM2), id));
			verifier.update(data, 0, data.length);
			return verifier.verifySignature(sign) ? OK : BAD_SIGNATURE;
		}
		case "SM4_ENC":
		case "SM4_DEC": {
			byte[] key = unhex(material(f.text(56), 32));
			f.expect("1");
			f.expect("0");
			f.expect("0");
			unhex(f.text(32));
			byte[] data = f.lv();
			f.end();
			if (data.length % 16 != 0) {
				return BAD_FIELD;
			}
			write(out, hex(sm4(true, key, new byte[16])).substring(0, 4));
			byte[] r = sm4("SM4_ENC".equals(cmd), key, data);
			out.write(r, 0, r.length);
			return OK;
		}
		case "DES_ENC":
		case "DES_DEC": {
			byte[] key = desKey(f.text(72));
			f.expect("1");
			f.expect("2");
			f.expect("0");
			unhex(f.text(16));
			byte[] data = f.lv();
			f.end();
			write(out, kcv(key).substring(0, 4));
			byte[] r = des("DES_ENC".equals(cmd), "DESede/ECB/PKCS5Padding", key, null, data);
			out.write(r, 0, r.length);
			return OK;
		}
		case "DES_KGL": {
			String rest = f.rest();
			int n = rest.length();
			if (n < 4 + 1 + 72) {
				return BAD_FIELD;
			}
			String kek = rest.substring(n - 72);
			int parts = "123".indexOf(rest.charAt(n - 73)) + 1;
			if (parts == 0) {
				return BAD_FIELD;
			}
			byte[] key = new byte[8 * parts];
			RANDOM.nextBytes(key);
			byte[] full = expand(key);
			write(out, token(rest.substring(0, 4) + parts, hex(full)) + kcv(full));
			if (!NO_KEK.equals(kek)) {
				write(out, hex(des(true, "DESede/ECB/NoPadding", desKey(kek), null, key)));
			}
			return OK;
		}
		case "DES_ZTL": {
			byte[] kek = desKey(f.text(72));
			f.expect("01");
			String keyType = f.text(4);
			f.expect("00000000");
			byte[] enc = unhex(f.rest());
			if (enc.length != 8 && enc.length != 16 && enc.length != 24) {
				return BAD_FIELD;
			}
			byte[] full = expand(des(false, "DESede/ECB/NoPadding", kek, null, enc));
			write(out, token(keyType + enc.length / 8, hex(full)) + kcv(full));
			return OK;
		}
		case "DES_MAG": {
			byte[] key = desKey(f.text(72));
			f.expect("0");
			f.expect("0");
			byte[] iv = unhex(f.text(16));
			byte[] data = f.lv();
			f.end();
			byte[] filled = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
			byte[] r = des(true, "DESede/CBC/NoPadding", key, iv, filled);
			write(out, hex(Arrays.copyOfRange(r, r.length - 8, r.length)));
			return OK;
		}
		case "DES_PTR": {
			byte[] from = desKey(f.text(72));
			byte[] to = desKey(f.text(72));
			f.expect("0");
			f.expect("0");
			byte[] block = f.raw(8);
			if (!f.rest().matches("(\\d{12,19});\\1;")) {
				return BAD_FIELD;
			}
			byte[] clear = des(false, "DESede/ECB/NoPadding", from, null, block);
			byte[] r = des(true, "DESede/ECB/NoPadding", to, null, clear);
			out.write(r, 0, r.length);
			return OK;
		}
		default:
			return UNKNOWN_COMMAND;
		}
	}

	/** A key as 24 bytes for DESede: K as K K K, K1 K2 as K1 K2 K1. */
	private static byte[] expand(byte[] key) {
		byte[] full = Arrays.copyOf(key, 24);
		for (int i = key.length; i < 24; i++) {
			full[i] = key[i % key.length];
		}
		return full;
	}

	private static byte[] desKey(String token) {
		return unhex(material(token, 48));
	}

	private static String kcv(byte[] desKey) throws java.security.GeneralSecurityException {
		return hex(des(true, "DESede/ECB/NoPadding", desKey, null, new byte[8]));
	}

	private static byte[] des(boolean encrypt, String transformation, byte[] key, byte[] iv, byte[] data)
			throws java.security.GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		SecretKeySpec spec = new SecretKeySpec(key, "DESede");
		if (iv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			engine.processBlock(data, i, r, i);
		}
		return r;
	}

	/** The key material of a token: what follows its 24 header characters. */
	private static String material(String token, int hexLength) {
		String m = token.substring(24);
		unhex(m);
		if (m.length() != hexLength) {
			throw new IllegalArgumentException("token length");
		}
		return m;
	}

	private static String token(String kind, String material) {
		return (kind + repeat('0', 24)).substring(0, 24) + material;
	}

	private static String point(ECPoint q) {
		ECPoint n = q.normalize();
		return hex32(n.getAffineXCoord().toBigInteger()) + hex32(n.getAffineYCoord().toBigInteger());
	}

	private static String hex32(BigInteger v) {
		return hex(BigIntegers.asUnsignedByteArray(32, v));
	}

	private static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	private static byte[] unhex(String s) {
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			throw new IllegalArgumentException("not hex: " + s);
		}
		return Hex.decode(s);
	}

	private static String ascii(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.ISO_8859_1);
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	private static String repeat(char c, int n) {
		char[] a = new char[n];
		Arrays.fill(a, c);
		return new String(a);
	}

	/** Reads a request's fields in order; a field past the end throws. */
	private static class Fields {
		private final byte[] body;
		private int pos;

		Fields(byte[] body, int pos) {
			this.body = body;
			this.pos = pos;
		}

		byte[] raw(int n) {
			if (n < 0 || pos + n > body.length) {
				throw new IllegalArgumentException("short request");
			}
			pos += n;
			return Arrays.copyOfRange(body, pos - n, pos);
		}

		String text(int n) {
			return ascii(raw(n), 0, n);
		}

		/** A field of n4 length, then that many raw bytes. */
		byte[] lv() {
			return raw(Integer.parseInt(text(4), 16));
		}

		String rest() {
			return text(body.length - pos);
		}

		void expect(String value) {
			if (!value.equals(text(value.length()))) {
				throw new IllegalArgumentException("expected " + value);
			}
		}

		void end() {
			if (pos != body.length) {
				throw new IllegalArgumentException("trailing bytes");
			}
		}
	}
}
