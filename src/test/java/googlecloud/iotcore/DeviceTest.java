/*
 * Exercises Device and Client against a TLS broker on localhost at PORT, with one Paho MqttClient,
 * connected once for the whole class, acting as the cloud side. The cloud side subscribes to
 * device topics to see what a device publishes, and it publishes configuration messages for the
 * device to receive. Messages arrive on other threads and go into the received queue, either
 * through record or through a listener; next and assertNothingMore then drain that queue. Each
 * test uses its own device id, so one test's traffic cannot match another test's topics or
 * assertions.
 */
package googlecloud.iotcore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microej.signature.Signer;

import example.DeviceExample;

import googlecloud.iotcore.pubsub.Client;
import googlecloud.iotcore.pubsub.ConnectOptions;
import googlecloud.iotcore.pubsub.IotCoreException;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the device jobs against the stand-in broker that stubs/broker.sh starts, with a plain Paho
 * client as the cloud side.
 */
class DeviceTest {
	/**
	 * BROKER_PORT must be a decimal number, because parseInt fails class initialisation otherwise;
	 * without it, the port is 8883.
	 */
	private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("BROKER_PORT", "8883"));
	private static SSLContext ssl;
	private static Signer signer;
	private static MqttClient cloud;
	/**
	 * JUnit makes a new instance for each test by default, so every test starts with an empty
	 * queue; the queue is a blocking one because Paho callbacks and listeners add to it from other
	 * threads.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void connectCloudSide() throws Exception {
		// Both paths are relative to the working directory, and options() needs ssl and signer set
		// before it is first called.
		ssl = DeviceExample.sslContext("stubs/run/server.crt");
		signer = DeviceExample.signer("stubs/run/device.key");
		// MemoryPersistence keeps Paho's in-flight message store in memory instead of files.
		cloud = new MqttClient("ssl://localhost:" + PORT, "cloud-side", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		// The same context that trusts server.crt is used here, so the cloud side accepts the
		// broker's certificate just as the devices do.
		options.setSocketFactory(ssl.getSocketFactory());
		cloud.connect(options);
	}

	@AfterAll
	static void disconnectCloudSide() throws Exception {
		cloud.disconnect();
		cloud.close();
	}

	/**
	 * Builds new options on each call, so a test may change them without affecting the others.
	 */
	private static ConnectOptions options(String deviceId) {
		return new ConnectOptions().setServerHost("localhost").setServerPort(PORT).setProjectId("test-project")
				.setCloudRegion("us-central1").setRegistryId("test-registry").setDeviceId(deviceId)
				.setSslContext(ssl).setJWTSessionPeriod(600).setJWTSigner(signer);
	}

	/** Keeps a message that arrived on a topic, as "topic payload". */
	private void record(String topic, byte[] data) {
		received.add(topic + " " + new String(data, UTF_8));
	}

	/**
	 * Returns null after 5 seconds, so a missing message fails the next assertEquals instead of
	 * blocking the test.
	 */
	private String next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	/** Nothing more arrives within half a second. */
	private void assertNothingMore() throws InterruptedException {
		// Only checks a half-second window: a message that arrives later goes unnoticed.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void connectMakesOrKeepsTheJwtAndRefusesASecondConnect() throws Exception {
		Device device = new Device(options("jwt-device"));
		assertNull(device.getJwt());
		device.connect();
		assertTrue(device.isConnected());
		// Takes the middle of the three dot-separated base64url parts, which is the JSON payload,
		// and expects its audience to be the project id.
		String payload = new String(Base64.getUrlDecoder().decode(new String(device.getJwt()).split("\\.")[1]), UTF_8);
		assertTrue(payload.contains("\"aud\":\"test-project\""), payload);
		IotCoreException again = assertThrows(IotCoreException.class, device::connect);
		assertEquals("Device already connected.", again.getMessage());
		device.disconnect();
		assertFalse(device.isConnected());

		Device given = new Device(options("given-jwt-device"));
		char[] jwt = "given-token".toCharArray();
		given.setJwt(jwt);
		given.connect();
		// A JWT set before connect is kept as that very array rather than replaced.
		assertSame(jwt, given.getJwt());
		given.disconnect();
	}

	@Test
	void reconnectRenewsTheJwtOnceItsSessionPeriodHasPassed() throws Exception {
		Device device = new Device(options("renewing-device").setJWTSessionPeriod(1));
		device.connect();
		String first = new String(device.getJwt());
		device.disconnect();
		// With a 1-second period, waiting 1.1 s means the old token's session has passed, so the
		// next connect must issue a different token.
		Thread.sleep(1100);
		device.connect();
		assertNotEquals(first, new String(device.getJwt()));
		device.disconnect();
	}

	@Test
	void stateEventAndSubEventArriveOnTheDeviceTopics() throws Exception {
		// Subscribes before the device connects so no publish is missed; the # wildcard covers
		// state, events and events/alarm, and the three assertions expect them in publish order.
		cloud.subscribe("/devices/publishing-device/#", (topic, message) -> record(topic, message.getPayload()));
		Device device = new Device(options("publishing-device"));
		device.connect();
		device.setState("on".getBytes(UTF_8));
		device.setEvent("21.5".getBytes(UTF_8));
		device.setSubEvent("alarm", "smoke".getBytes(UTF_8));
		assertEquals("/devices/publishing-device/state on", next());
		assertEquals("/devices/publishing-device/events 21.5", next());
		assertEquals("/devices/publishing-device/events/alarm smoke", next());
		device.disconnect();
	}

	@Test
	void onlyThisDevicesConfigurationReachesTheListenerUntilCleared() throws Exception {
		Device device = new Device(options("config-device"));
		ConfigListener listener = config -> received.add(new String(config, UTF_8));
		// Installing a listener before connect is refused.
		assertThrows(IotCoreException.class, () -> device.setConfigListener(listener));
		device.connect();
		device.setConfigListener(listener);
		// The other device's configuration is published first, so if the listener received it,
		// next() would return "other" instead of "mine".
		cloud.publish("/devices/other-device/config", "other".getBytes(UTF_8), 1, false);
		cloud.publish("/devices/config-device/config", "mine".getBytes(UTF_8), 1, false);
		assertEquals("mine", next());
		device.clearConfigListener();
		cloud.publish("/devices/config-device/config", "late".getBytes(UTF_8), 1, false);
		assertNothingMore();
		device.disconnect();
	}

	@Test
	void jobsBeforeConnectAreRefused() {
		Device device = new Device(options("idle-device"));
		byte[] data = "x".getBytes(UTF_8);
		// Disconnect is included as well: before connect it is refused with the same message as
		// the publishing jobs.
		for (Executable job : new Executable[] { () -> device.setState(data), () -> device.setEvent(data),
				() -> device.setSubEvent("a", data), device::disconnect }) {
			assertEquals("Device not connected.", assertThrows(IotCoreException.class, job).getMessage());
		}
	}

	@Test
	void failedConnectLeavesTheDeviceDisconnectedAndCanBeRetried() throws Exception {
		int closedPort;
		// Port 0 lets the system pick a free port, and the socket is closed when the try ends, so
		// nothing is listening there when the device tries to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ConnectOptions options = options("retry-device").setServerPort(closedPort);
		Device device = new Device(options);
		assertThrows(IotCoreException.class, device::connect);
		assertFalse(device.isConnected());
		// The retry changes the same options object that the device was built with, and the test
		// expects the device to use the new port.
		options.setServerPort(PORT);
		device.connect();
		assertTrue(device.isConnected());
		device.disconnect();
	}

	@Test
	void clientNeedsATopicListenerAndStopsDeliveryOnUnsubscribe() throws Exception {
		Client client = new Client();
		client.connect(options("client-device"));
		// Subscribing is refused until a topic listener is installed.
		assertEquals("No topic listener installed.", assertThrows(IotCoreException.class, () -> client.subscribe("/client/topic")).getMessage());
		client.setTopicListener(this::record);
		client.subscribe("/client/topic");
		cloud.publish("/client/topic", "one".getBytes(UTF_8), 1, false);
		assertEquals("/client/topic one", next());
		client.unsubscribe("/client/topic");
		cloud.publish("/client/topic", "two".getBytes(UTF_8), 1, false);
		assertNothingMore();
		client.disconnect();
	}
}
