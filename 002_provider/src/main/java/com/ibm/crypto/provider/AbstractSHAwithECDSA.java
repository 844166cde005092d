/*
 * Implements ECDSA signing and verification over prime curves; subclasses supply the message
 * digest and how it is finished. Initializing for signing or verifying stores the key and checks
 * that its parameters map to a prime-curve spec. Update calls feed the digest and mark it as
 * needing a reset. Signing and verifying each rebuild the curve, generator and order from the key,
 * take the digest through finishSign, and work with the digest's leftmost bits and a local modular
 * inverse. Signatures are encoded as a DER SEQUENCE of the two INTEGERs r and s.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;

/**
 * Base class for the SHA*withECDSA signature algorithm implementations.
 */
public abstract class AbstractSHAwithECDSA extends SignatureSpi  {
	
	private static final String[] MESSAGES;

	static {
		String str = "";
		String[] messages = new String[9];
		int index = 0;
		// Starting in the default branch, the passes store slots 0 through 8 in order, with state
		// 7 storing the last one. Each pass stores the current string before the XOR step prepares
		// the next.
		int state = -1;

		decode:
		while (true) {
			switch (state) {
			case 0:
				messages[index] = str.intern();
				state = 1;
				str = "";
				index += 1;
				break;
			case 1:
				messages[index] = str.intern();
				state = 2;
				str = "";
				index += 1;
				break;
			case 2:
				messages[index] = str.intern();
				state = 3;
				str = "";
				index += 1;
				break;
			case 3:
				messages[index] = str.intern();
				state = 4;
				str = "";
				index += 1;
				break;
			case 4:
				messages[index] = str.intern();
				state = 5;
				str = "";
				index += 1;
				break;
			case 5:
				messages[index] = str.intern();
				state = 6;
				str = "";
				index += 1;
				break;
			case 6:
				messages[index] = str.intern();
				state = 7;
				str = "";
				index += 1;
				break;
			case 7:
				messages[index] = str.intern();
				break decode;
			default:
				messages[index] = str.intern();
				index = 1;
				str = "";
				state = 0;
				break;
			}

			final char[] chars = str.toCharArray();
			final int len = chars.length;
			for (int i = 0; i < len; ++i) {
				final int j = i;
				char ch = chars[j];
				// XORs each character with one of five fixed values, chosen by the character's
				// position modulo 5.
				switch (i % 5) {
				case 0:
					ch ^= 42;
					break;
				case 1:
					ch ^= 104;
					break;
				case 2:
					ch ^= 28;
					break;
				case 3:
					ch ^= 79;
					break;
				default:
					ch ^= 73;
					break;
				}
				chars[j] = ch;
			}
			str = new String(chars);
		}
		MESSAGES = messages;
	}

	// State of the signature object.
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_SIGN = 1;
	private static final int STATE_VERIFY = 2;
	private int state = STATE_UNINITIALIZED;

	/** digest implementation for the signature mechanism */
	protected MessageDigest messageDigest = null;

	// ECDSA parameter specification.
	private ECParameterSpec paramSpec;

	// generator of ECparameter
	private EllipticPoint generator;
	private EllipticPoint publicPoint;

	private BigInteger order;

	private int cofactor;

	protected int fieldSize;

	private BigInteger privateS;


	/**
	 * A null value means a fresh random nonce is drawn for each signature.
	 */
	private java.math.BigInteger nonce = null;

	// ECDSA operational objects.

	// ECDSA prime curve.
	PrimeField field = null;
	PrimeCurve curve = null;

	// ECDSA public and private keys.
	java.security.interfaces.ECPrivateKey privateKey = null;
	java.security.interfaces.ECPublicKey publicKey = null;
	
	
	/**
	 * Starts true so that the first init resets the digest. Updates set it to true and finishSign
	 * clears it.
	 */
	private boolean needsReset = true;

	/**
	 * Instantiates a new instance of this class.
	 *
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 */
	public AbstractSHAwithECDSA() throws NoSuchAlgorithmException,
			NoSuchProviderException {

	}

	/**
	 * Resets the message digest if data was added since the last reset.
	 */
	protected void resetDigest() {
		if (needsReset) {
			if (messageDigest != null) {
				messageDigest.reset();
			}
			needsReset = false;
		}
	}

	/**
	 * Marks the digest as consumed and returns it.
	 *
	 * @return the digest of the data
	 * @throws SignatureException the signature exception
	 */
	protected byte[] finishSign() throws SignatureException {
		// Cleared before doSign, so the next resetDigest skips messageDigest.reset() unless
		// another update has happened in between.
		needsReset = false;
		return doSign();
	}

	/**
	 * Returns the digest of the data to sign or verify.
	 *
	 * @return the digest
	 */
	protected abstract byte[] doSign();

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInitSign(PrivateKey initKey) throws InvalidKeyException {
		// A null key also fails the instanceof test, so it is rejected with the message followed
		// by null.
		if (!(initKey instanceof java.security.interfaces.ECPrivateKey)) {
			throw new InvalidKeyException(MESSAGES[0] + initKey);
		}
		state = STATE_SIGN;
		final java.security.interfaces.ECPrivateKey key = (java.security.interfaces.ECPrivateKey) initKey;

		privateKey = key;
		publicKey = null;

		paramSpec = ECUtils
				.getPrimeParameterSpec(key.getParams());
		// Keys whose parameters ECUtils cannot express as a prime-curve spec are rejected here,
		// before any data is hashed.
		if (paramSpec == null) {
			throw new InvalidKeyException(MESSAGES[1]);
		}
		// Discards data hashed under an earlier key if an update has happened since the last
		// finish.
		resetDigest();
	}

	@Override
	protected void engineInitVerify(PublicKey initKey) throws InvalidKeyException {
		if (!(initKey instanceof java.security.interfaces.ECPublicKey)) {
			throw new InvalidKeyException(MESSAGES[5] + initKey);
		}
		final java.security.interfaces.ECPublicKey key = (java.security.interfaces.ECPublicKey) initKey;
		state = STATE_VERIFY;

		publicKey = key;
		privateKey = null;

		paramSpec = ECUtils
				.getPrimeParameterSpec(key.getParams());
		if (paramSpec == null) {
			throw new InvalidKeyException(MESSAGES[6]);
		}

		resetDigest();
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// Only one parameter name is recognized. A null value clears the fixed nonce, and a String
		// is parsed as a decimal integer that becomes the nonce for every later signature until it
		// is cleared.
		if ("".equals(param)) {
			if (value == null) {
				nonce = null;
				return;
			}
			if (value instanceof String) {
				try {
					nonce = new java.math.BigInteger((String) value);
					return;
				} catch (final Exception e) {
					// A String that BigInteger cannot parse is reported as an
					// UnsupportedOperationException that wraps the parse error.
					throw new UnsupportedOperationException(e);
				}
			}
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// Builds a new SecureRandom on each call, used only if no nonce has been fixed.
		return signWithRandom(new SecureRandom());
	}

	/**
	 * Signing operation.
	 *
	 * @param rnd The secure random number generator for nonce
	 * @return the DER encoded signature.
	 * @throws SignatureException signature exception.
	 */
	protected byte[] signWithRandom(SecureRandom rnd) throws SignatureException {
		BigInteger rValue;
		BigInteger sValue;
		BigInteger mValue;
		BigInteger tValue;

		// The curve data is rebuilt from the private key on every signature, not at init time.
		privateS = privateKey.getS();
		paramSpec = ECUtils
				.getPrimeParameterSpec(privateKey.getParams());
		if (paramSpec == null) {
			throw new SignatureException(MESSAGES[7]);
		}
		curve = ECUtils.getPrimeCurve(paramSpec.getCurve());
		field = (PrimeField) curve.getField();

		generator = curve.toEllipticPoint(paramSpec.getGenerator());
		order = paramSpec.getOrder();
		cofactor = paramSpec.getCofactor();
		fieldSize = curve.getField().getFieldSize();

		if (nonce == null) {
			for (;;) {
				// The GENERATION of the random nonce.
				tValue = new java.math.BigInteger(fieldSize, rnd);
				boolean inOfLimit = false;
				if (tValue.compareTo(order) < 0) {
					if (tValue.compareTo(BigInteger.ONE) > 0) {
						inOfLimit = true;
					}
				}

				if (inOfLimit) {
					mValue = tValue;
					break;
				}
			}
		} else {
			// A nonce fixed through engineSetParameter skips that range check and is used as
			// given.
			mValue = nonce;
		}

		final PrimePoint kPoint = curve.multiply(field.bigIntegerTointernal(mValue), generator);

		// r is the affine x-coordinate of k·G, reduced modulo the order.
		rValue = kPoint.getAffine().getAffineX().mod(order);

		// Hashing is finished only after the point multiplication, and the digest is read once,
		// here.
		final byte[] digest = finishSign();

		final BigInteger eValue = leftmostBits(digest, order);

		sValue = modInverse(mValue, order);

		// Computes s = k⁻¹(e + r·d) mod n, where d is the private scalar and e is the truncated
		// digest.
		sValue = sValue.multiply(eValue.add(rValue.multiply(privateS))).mod(
				order);


		final BigInteger signature[] = new BigInteger[2];

		signature[0] = rValue;
		signature[1] = sValue;

		try {
			// The 100 is the initial buffer size. r and then s are written as INTEGERs and wrapped
			// in a SEQUENCE tag.
			final DerOutputStream result = new DerOutputStream(100);
			result.putInteger(signature[0]);
			result.putInteger(signature[1]);
			return new DerValue(DerValue.tag_Sequence, result
					.toByteArray()).toByteArray();
		} catch (final IOException ex) {
			throw new SignatureException(MESSAGES[8]);
		}
	}

	@Override
	protected void engineUpdate(byte buffer) throws SignatureException {
		this.messageDigest.update(buffer);
		needsReset = true;
	}

	@Override
	protected void engineUpdate(byte[] buffer, int offset, int length)
			throws SignatureException {
		this.messageDigest.update(buffer, offset, length);
		needsReset = true;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

		// As in signing, the curve, generator and public point are rebuilt from the key on each
		// call.
		paramSpec = ECUtils.getPrimeParameterSpec(publicKey.getParams());
		if (paramSpec == null) {
			throw new SignatureException(MESSAGES[4]);
		}

		curve = ECUtils.getPrimeCurve(paramSpec.getCurve());
		field = (PrimeField) curve.getField();

		generator = curve.toEllipticPoint(paramSpec.getGenerator());
		publicPoint = curve.toEllipticPoint(publicKey.getW());

		order = paramSpec.getOrder();
		cofactor = paramSpec.getCofactor();
		fieldSize = curve.getField().getFieldSize();

		final BigInteger rValue;
		final BigInteger sValue;

		try {
			final DerInputStream in = new DerInputStream(sigBytes, 0,
					sigBytes.length, false);
			final DerValue[] values = in.getSequence(2);
			// Accepts exactly two elements with no trailing bytes. Any other shape is reported as
			// a SignatureException.
			if (values.length != 2 || in.available() != 0) {
				throw new IOException(MESSAGES[2]);
			}
			rValue = values[0].getInteger();
			sValue = values[1].getInteger();
		} catch (final IOException e) {
			throw new SignatureException(MESSAGES[3] + e);
		}

		// r and s must both lie in 1..order-1. Out-of-range values return false before finishSign,
		// so the hashed data stays in messageDigest and needsReset stays true.
		if (rValue.compareTo(BigInteger.ZERO) <= 0) {
			return (false);
		}

		if (sValue.compareTo(BigInteger.ZERO) <= 0) {
			return (false);
		}

		if (rValue.compareTo(order) >= 0) {
			return (false);
		}

		if (sValue.compareTo(order) >= 0) {
			return (false);
		}

		final byte[] digest = finishSign();
		final BigInteger eValue = leftmostBits(digest, order);
		final BigInteger wValue = modInverse(sValue, order);

		// modulo multiplier on wValue.
		final BigInteger u1Value = (eValue.multiply(wValue)).mod(order);
		// With w = s⁻¹, u1 = e·w and u2 = r·w, both mod n. The signature is valid when the
		// x-coordinate of u1·G + u2·W, reduced mod n, equals r.
		final BigInteger u2Value = (rValue.multiply(wValue)).mod(order);

		// Calculate Q = u1*G +u2*W
		final PrimePoint GuPoint = curve.multiply(field.bigIntegerTointernal(u1Value), generator);
		final PrimePoint WuPoint = curve.multiply(field.bigIntegerTointernal(u2Value), publicPoint);
		final PrimePoint QPoint = curve.add(GuPoint, WuPoint);
		final BigInteger vValue = QPoint.getAffine().getAffineX().mod(order);

		if (vValue.compareTo(rValue) == 0) {
			return (true);
		}

		return (false);
	}

	/**
	 * The digest as an integer, keeping only its leftmost bits up to the bit length of the order.
	 */
	private static BigInteger leftmostBits(byte[] digest, BigInteger order) {
		// Reads the digest as a non-negative big-endian integer. A 64-byte digest against a
		// 256-bit order has an excess of 256 bits and is shifted right by 256. A 32-byte digest
		// against a 384-bit order has a negative excess and is used whole.
		final int excess = digest.length * 8 - order.bitLength();
		final BigInteger value = new BigInteger(1, digest);
		return excess > 0 ? value.shiftRight(excess) : value;
	}

	/**
	 * Modulo multiplicative inverse: sValue^(-1) mod order, computed with the
	 * extended Euclidean algorithm.
	 *
	 * @param sValue value to invert
	 * @param order Order
	 * @return the modulo inverse of sValue
	 */
	private BigInteger modInverse(BigInteger sValue, BigInteger order) {
		// Runs the extended Euclidean algorithm, tracking only the coefficient of sValue; sValue
		// must be non-zero (divide throws otherwise) and coprime to order. For sValue 3 and order
		// 7, quotient 2 leaves remainder 1 and coefficient -2. Then quotient 3 leaves remainder 0,
		// so the result is -2 mod 7 = 5, and 3·5 = 15 ≡ 1.
		BigInteger u2Value = order;
		BigInteger u1Value = sValue;
		BigInteger q1Value = BigInteger.ZERO;
		BigInteger v1Value = BigInteger.ONE;
		BigInteger q2Value;
		BigInteger quotient;

		do {
			quotient = u2Value.divide(u1Value);

			// Calculate the next remainder.
			q2Value = u1Value;
			u1Value = u2Value.subtract(quotient.multiply(q2Value));
			u2Value = q2Value;

			// Calculate the next coefficient and keep the previous one.
			q2Value = v1Value;
			v1Value = q1Value.subtract(quotient.multiply(q2Value));
			q1Value = q2Value;
		} while (u1Value.compareTo(BigInteger.ZERO) > 0);

		// q1Value holds the coefficient from the step that produced the last non-zero remainder.
		// It can be negative, which is why the result is taken mod order.
		return q1Value.mod(order);
	}
}
