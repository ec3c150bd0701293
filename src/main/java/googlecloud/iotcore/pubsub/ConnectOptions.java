package googlecloud.iotcore.pubsub;

import com.microej.signature.SignatureException;
import com.microej.signature.Signer;

import googlecloud.iotcore.pubsub.jwt.JWTBuilder;

import javax.net.ssl.SSLContext;

import org.json.me.JSONException;

public class ConnectOptions {
private String serverHost;
private int serverPort;
private String projectId;
private String cloudRegion;
private String registryId;
private String deviceId;
private SSLContext sslContext;
/**
 * Token lifetime in seconds, added to the current time in seconds to form the expiration claim.
 */
private long jwtSessionPeriod;
private Signer jwtSigner;

	public String getServerHost() {
		return serverHost;
	}
	
	public ConnectOptions setServerHost(String serverHost) {
		this.serverHost = serverHost;
		return this;
	}
	
	public int getServerPort() {
		return serverPort;
	}
	public ConnectOptions setServerPort(int serverPort) {
		this.serverPort = serverPort;
		return this;
	}
	
	public ConnectOptions setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}
	
	public ConnectOptions setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
		return this;
	}
	
	public ConnectOptions setRegistryId(String registryId) {
		this.registryId = registryId;
		return this;
	}

	public ConnectOptions setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}
	
	public SSLContext getSslContext() {
		return sslContext;
	}
	public ConnectOptions setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	public long getJWTSessionPeriod() {
		return jwtSessionPeriod;
	}
	public ConnectOptions setJWTSessionPeriod(long period) {
		this.jwtSessionPeriod = period;
		return this;
	}

	public ConnectOptions setJWTSigner(Signer signer) {
		this.jwtSigner = signer;
		return this;
	}

	/**
	 * Signs a new token on each call, issued now, with the project ID as audience. With a period
	 * of 0 the expiration equals the issue time, so the builder falls back to one hour: iat 1000
	 * gives exp 4600.
	 */
	public char[] getJWT() throws JSONException, SignatureException, IllegalArgumentException {
		JWTBuilder tokenBuilder = new JWTBuilder();
		long now = System.currentTimeMillis() / 1000; // ms to seconds
		long expirationTime = now + this.jwtSessionPeriod;
		tokenBuilder.setSigner(jwtSigner)
		.setIssuedAt(now)
		.setExpiration(expirationTime)
		.setAudience(this.projectId);
		
		return tokenBuilder.build().toCharArray();
	}
	
	public String buildServerAddress() {
		return "ssl://" + this.serverHost + ":" + this.serverPort;
	}
	public String buildMqttClientId() {
		return "projects/" + this.projectId + "/locations/" + this.cloudRegion + "/registries/" + this.registryId + "/devices/" + this.deviceId;
	}
	
	/**
	 * For example, device ID d1 and subTopic state give /devices/d1/state.
	 */
	public String buildTopic(String subTopic) {
		return "/devices/" + this.deviceId + "/" + subTopic;
	}
}
