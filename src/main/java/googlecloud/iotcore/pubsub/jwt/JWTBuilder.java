/*
 * Builds a signed JWT string from audience, issued-at and expiration claims, with setters that
 * return this for chaining. build() requires a signer and an audience and fills in default times.
 * It encodes the claims as unpadded base64url JSON, joins them after a fixed header with a dot,
 * signs those bytes with the given Signer and appends the encoded signature after a second dot.
 */
package googlecloud.iotcore.pubsub.jwt;

import com.microej.signature.SignatureException;
import com.microej.signature.Signer;

import java.util.Base64;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class JWTBuilder {
/**
 * Fixed header segment, already encoded, placed as is before the payload.
 */
private static final String JWT_HEADER = "eyAiYWxnIjogIlJTMjU2IiwgInR5cCI6ICJKV1QiIH0NCg";
private static final long ONE_HOUR = 3600 * 1000;
private Signer signer;
private long issuedAt = 0;
private long expiration = 0;
private String audience = null;
	
    public JWTBuilder setSigner(Signer value) {
        this.signer = value;
        return this;
    }

    public JWTBuilder setIssuedAt(long value) {
        this.issuedAt = value;
        return this;
    }

    public JWTBuilder setExpiration(long value) {
        this.expiration = value;
        return this;
    }

    public JWTBuilder setAudience(String value) {
        this.audience = value;
        return this;
    }

    public String build() throws JSONException, SignatureException, IllegalArgumentException {
    	
    	if (signer == null) {
    		throw new IllegalArgumentException("No signer provided.");
    	}
    	
    	if (audience == null) {
    		throw new IllegalArgumentException("No audience provided.");
    	}
    	
		// JWT times are expressed in seconds
		if (issuedAt == 0) {
			issuedAt = System.currentTimeMillis() / 1000;
		}
	
		// A zero expiration, or one equal to the issue time, becomes one hour after issue: iat
		// 1000 gives exp 4600. The defaults are stored in the fields, so a later build() reuses
		// them.
		if (expiration == 0 || expiration == issuedAt) {
			expiration = issuedAt + ONE_HOUR / 1000;
		}
		
		JSONObject payload = new JSONObject();
		payload.put("aud", audience);
		payload.put("iat", issuedAt);
		payload.put("exp", expiration);
		
		Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
		byte[] base64Payload = base64Encoder.encode(payload.toString().getBytes());
		
		// signing input: header '.' payload
		int jwtHeaderLength = JWT_HEADER.length();
		int base64PayloadLength = base64Payload.length;
		byte[] jwtBytesToSign = new byte[jwtHeaderLength + base64PayloadLength + 1];
		System.arraycopy(JWT_HEADER.getBytes(), 0, jwtBytesToSign, 0, jwtHeaderLength);
		jwtBytesToSign[jwtHeaderLength] = '.';
		System.arraycopy(base64Payload, 0, jwtBytesToSign, jwtHeaderLength + 1, base64PayloadLength);
		// The signature covers the header and payload text, and the returned token is that signing
		// input, a dot, then the encoded signature.
		byte[] signature = signer.sign(jwtBytesToSign);
		String encodedSignatureString = base64Encoder.encodeToString(signature);
		
		StringBuilder sb = new StringBuilder();
		sb.append(new String(jwtBytesToSign)).append('.').append(encodedSignatureString);
		return sb.toString();
    }
}
