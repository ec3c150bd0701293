package googlecloud.iotcore.pubsub;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT client.
 * This class is the implementation of the Google MQTT specification.
 * <p>
 * Usage is simple:
 * <ol>
 *   <li> Create an {@link Client} object.</li>
 *   <li> Call {@link #connect(ConnectOptions)} with the data to connect to the Google Cloud IoT Broker.</li>
 *   <li> Register for configuration changes (optional) using {@link #setTopicListener(TopicListener)}.</li>
 *   <li> Subscribe for configuration updates (optional).</li>
 *   <li> Call {@link #publish(String, byte[])} to send data to the Google Cloud IoT Broker.</li>
 * </ol>
 */
public class Client {
	
private static final String CLIENT_NOT_CONNECTED = "Client not connected.";
private static final String CLIENT_ALREADY_CONNECTED = "Client already connected.";
private static final String NO_TOPIC_LISTENER = "No topic listener installed.";
private MqttClient client; 
private TopicListener listener;
private char[] jwt;
/** When the held JWT's session period ends, in seconds; a token set through setJwt() is kept. */
private long jwtRenewal = Long.MAX_VALUE;

	/**
	 * Checks if client is connected.
	 * @return <code>true</code> if connected to Google server; <code>false</code> otherwise.
	 */
	public boolean isConnected() {
		if (client == null) {
			return false;
		} else {
			return client.isConnected();
		}
	}

	/**
	 * Connects to the Google MQTT server.
	 * @param connectOptions Connection options, generally build using the {@link ConnectOptions} class.
	 * @throws IotCoreException when the client is already connected, or when the connection fails.
	 */
	public void connect(ConnectOptions connectOptions) throws IotCoreException  {
		// Before the first connect the MQTT client is null, so this reports not connected.
		if (isConnected()) {
			throw new IotCoreException(CLIENT_ALREADY_CONNECTED);
		}
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
			
			Properties sslProps = new Properties();
			sslProps.setProperty("com.ibm.ssl.protocol", "TLSv1.2");
			options.setSSLProperties(sslProps);
			// A null SSL context fails here, and the catch below rethrows that failure as
			// IotCoreException.
			options.setSocketFactory(connectOptions.getSslContext().getSocketFactory());
			// Paho treats zero as disabled, so no keep-alive pings are sent.
			options.setKeepAliveInterval(0); // no keepAlive
			// Zero makes Paho wait for the connection with no time limit.
			options.setConnectionTimeout(0);
			// Only the password carries the JWT; the user name is a fixed placeholder.
			options.setUserName("unused");
			// A token set through setJwt() is reused; one generated here is reused until its session
			// period has passed. A new token is generated when none is held or the held one is due.
			long now = System.currentTimeMillis() / 1000; // ms to seconds
			if (this.jwt == null || now >= this.jwtRenewal) {
				this.jwt = connectOptions.getJWT();
				this.jwtRenewal = now + connectOptions.getJWTSessionPeriod();
			}
			options.setPassword(this.jwt);
			
			// Each connect creates a new MqttClient that replaces the previous instance, closed first.
			if (client != null) {
				client.close();
			}
			client = new MqttClient(connectOptions.buildServerAddress(), connectOptions.buildMqttClientId());
			
			MqttCallback callback = new MqttCallback() {

				@Override
				public void connectionLost(Throwable cause) {
					cause.printStackTrace();
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					// Nothing to do
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// Messages that arrive while no listener is installed are dropped.
					if (listener == null) {
						return;
					}
					listener.onDataReceived(topic, message.getPayload());
				}
				
			};
			client.setCallback(callback);
			client.connect(options);
		} catch (Throwable e) {
			throw new IotCoreException(e);
		}
	}

	/**
	 * Gets the JSON Web Token (JWT) currently in use for this Client.
	 * @return the JWT char array; <code>null</code> if it has yet to be generated or fetched.
	 */
	public char[] getJwt() {
		return this.jwt;
	}

	/**
	 * Sets the JSON Web Token (JWT) to use in conjunction with this Client.
	 * @param jwt The JWT char array (not a copy).
	 */
	public void setJwt(char[] jwt) {
		this.jwt = jwt;
		this.jwtRenewal = Long.MAX_VALUE;
	}

	/**
	 * Disconnects from the MQTT server.
	 * @throws IotCoreException When not connected.
	 */
	public void disconnect() throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			client.disconnect();
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}

	/**
	 * Subscribes to a topic. A {@link TopicListener} must have been previously installed using {@link Client#setTopicListener(TopicListener)}
	 * @param topic topic to subscribe to.
	 * @throws IotCoreException If the {@link Client} is not connected to MQTT server, or if no {@link TopicListener} has been installed.
	 */
	public void subscribe(String topic) throws IotCoreException  {
		if (!this.isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		if (this.listener == null) {
			throw new IotCoreException(NO_TOPIC_LISTENER);
		}
		try {
			// QoS 0: messages are delivered at most once, with no acknowledgement.
			this.client.subscribe(topic, 0);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}
	
	/**
	 * Unsubscribes to a topic.
	 * @param topic topic to unsubscribe.
	 * @throws IotCoreException When not connected.
	 */
	public void unsubscribe(String topic) throws IotCoreException {
		if (!this.isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			this.client.unsubscribe(topic);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}

	/**
	 * Publishes data onto a topic.
	 * @param topic Destination topic for the given <code>data</code>.
	 * @param data Data to send.
	 * @throws IotCoreException When not connected.
	 */
	public void publish(String topic, byte[] data) throws IotCoreException {
		if (!this.isConnected()) {
			throw new IotCoreException(CLIENT_NOT_CONNECTED);
		}
		try {
			// QoS 0 and not retained, so delivery is not confirmed and the broker keeps no copy.
			this.client.publish(topic, data, 0, false);
		} catch (Throwable t) {
			throw new IotCoreException(t);
		}
	}
	
	/**
	 * Registers a listener for topics messages.
	 * @param listener Topic listener, when received messages for subscribed topic will be transmitted.
	 * Must be called prior to {@link Client#subscribe(String)}.
	 */
	public void setTopicListener(TopicListener listener) {
		// This replaces any earlier listener; null stops delivery of incoming messages.
		this.listener = listener;
	}

}
