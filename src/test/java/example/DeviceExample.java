package example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.microej.signature.Signer;

import googlecloud.iotcore.Device;
import googlecloud.iotcore.pubsub.ConnectOptions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The library's example, a device program: connects (by default to the stand-in that
 * stubs/broker.sh starts), prints its JWT, publishes the state, event and sub-event given on the
 * command line, prints each configuration received for a while, then disconnects.
 * Settings are system properties: host, port, project, region, registry, device, period (JWT
 * session, in seconds), wait (seconds), cafile (server certificate) and keyfile (PKCS#8 PEM).
 */
public class DeviceExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Arguments: state event folder data");
			System.exit(2);
		}
		ConnectOptions options = new ConnectOptions()
				.setServerHost(System.getProperty("host", "localhost"))
				.setServerPort(Integer.getInteger("port", 8883))
				.setProjectId(System.getProperty("project", "my-project"))
				.setCloudRegion(System.getProperty("region", "us-central1"))
				.setRegistryId(System.getProperty("registry", "my-registry"))
				.setDeviceId(System.getProperty("device", "my-device"))
				.setJWTSessionPeriod(Long.getLong("period", 3600))
				.setSslContext(sslContext(System.getProperty("cafile", "stubs/run/server.crt")))
				.setJWTSigner(signer(System.getProperty("keyfile", "stubs/run/device.key")));
		Device device = new Device(options);
		device.connect();
		System.out.println("Connected with JWT " + new String(device.getJwt()));
		device.setConfigListener(config -> System.out.println("Configuration received: " + new String(config, UTF_8)));
		device.setState(args[0].getBytes(UTF_8));
		device.setEvent(args[1].getBytes(UTF_8));
		device.setSubEvent(args[2], args[3].getBytes(UTF_8));
		System.out.println("Published state, event and sub-event " + args[2]);
		Thread.sleep(Long.getLong("wait", 10) * 1000);
		device.disconnect();
		System.out.println("Disconnected");
	}

	/** An SSLContext that trusts the certificate in the given PEM file. */
	public static SSLContext sslContext(String certificateFile) throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		try (InputStream in = new FileInputStream(certificateFile)) {
			trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	/** A Signer with the RSA private key in the given PKCS#8 PEM file. */
	public static Signer signer(String keyFile) throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get(keyFile)), UTF_8).replaceAll("-----[A-Z ]+-----|\\s", "");
		return new Signer(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
	}
}
