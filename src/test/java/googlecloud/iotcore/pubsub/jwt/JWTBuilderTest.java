/*
 * Checks the token that ConnectOptions.getJWT builds, using one RSA key pair generated for the
 * whole class: Signer signs with the private key, and java.security.Signature verifies with the
 * public key. The tests cover the signature and header, the audience and lifetime claims, the
 * default lifetime for a period of zero, and refusal when the signer or the project is missing.
 */
package googlecloud.iotcore.pubsub.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microej.signature.Signer;

import googlecloud.iotcore.pubsub.ConnectOptions;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JWTBuilderTest {
	/**
	 * Generating a 2048-bit key is slow, so it happens once; a failure is rethrown as
	 * IllegalStateException and fails class initialisation.
	 */
	private static final KeyPair KEYS = generateKeys();

	private static KeyPair generateKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ConnectOptions options(long period) {
		return new ConnectOptions().setProjectId("my-project").setJWTSessionPeriod(period)
				.setJWTSigner(new Signer(KEYS.getPrivate()));
	}

	private static JSONObject payload(String jwt) {
		return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
	}

	@Test
	void tokenIsSignedWithTheDeviceKeyAndCarriesAudienceAndPeriod() throws Exception {
		String jwt = new String(options(600).getJWT());
		String[] parts = jwt.split("\\.");
		assertEquals(3, parts.length);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KEYS.getPublic());
		// The signed input is the header and payload parts joined by a dot, taken as ASCII bytes.
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
		assertEquals("RS256", new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]),
				StandardCharsets.US_ASCII)).getString("alg"));
		JSONObject payload = payload(jwt);
		assertEquals("my-project", payload.getString("aud"));
		// exp minus iat equals the period, so 600 here.
		assertEquals(600, payload.getLong("exp") - payload.getLong("iat"));
		long now = System.currentTimeMillis() / 1000;
		// iat is in seconds and must be within 5 seconds of the test's clock.
		assertTrue(Math.abs(now - payload.getLong("iat")) < 5);
	}

	@Test
	void periodOfZeroGivesOneHour() throws Exception {
		JSONObject payload = payload(new String(options(0).getJWT()));
		// A period of 0 gives a lifetime of 3600 seconds.
		assertEquals(3600, payload.getLong("exp") - payload.getLong("iat"));
	}

	@Test
	void missingSignerOrAudienceIsRefused() {
		// Both checks run when getJWT is called, not when the value is set.
		assertThrows(IllegalArgumentException.class, () -> options(600).setJWTSigner(null).getJWT());
		assertThrows(IllegalArgumentException.class, () -> options(600).setProjectId(null).getJWT());
	}
}
