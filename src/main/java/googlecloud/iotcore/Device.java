package googlecloud.iotcore;

import googlecloud.iotcore.pubsub.Client;
import googlecloud.iotcore.pubsub.ConnectOptions;
import googlecloud.iotcore.pubsub.IotCoreException;
import googlecloud.iotcore.pubsub.TopicListener;

/**
 * This class is a high-level API to communicate with the Google Cloud IoT Core.
 * It provides device-oriented methods to connect and to perform IoT Core commands: setState(), setEvent(), etc.
 * This implementation only uses MQTT, so it does not provide all commands.
 * <p>
 *         Configuration can be refreshed using {@link Device#setConfigListener(ConfigListener)} and {@link Device#clearConfigListener()}. 
 */
public class Device {

private static final String DEVICE_NOT_CONNECTED = "Device not connected.";
private static final String DEVICE_ALREADY_CONNECTED = "Device already connected.";
private static final String STATE_TOPIC = "state";
private static final String CONFIG_TOPIC = "config";
private static final String EVENTS_TOPIC = "events";
private final Client client;
private final ConnectOptions options;
private ConfigListener listener;
private boolean connected;

	/**
	 * Allocates a new Device.
	 * @param options Options used to connect the Device, must be filled with all data (as server URL, JWT renewal period etc.)
	 */
	public Device(ConnectOptions options) {
		this.options = options;
		this.client = new Client();
	}

	/**
	 * Returns the JWT currently used to authenticate towards Cloud IoT Core.
	 * @return The JWT in a char array, or <code>null</code> if no JWT has yet been set.
	 */
	public char[] getJwt() {
		return this.client.getJwt();
	}
	
	/**
	 * Manually sets the JWT token use to authenticate towards Cloud IoT Core. 
	 * Should be called prior to connecting if a JWT has been generated outside this Device instance.
	 * @param jwt The JWT token.
	 */
	public void setJwt(char[] jwt) {
		this.client.setJwt(jwt);
	}

	/**
	 * Sends a state to the server.
	 * @param state The state to transmit to the the server.
	 * @throws IotCoreException if the client is not connected.
	 */
	public void setState(byte[] state) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		client.publish(this.options.buildTopic(STATE_TOPIC), state);
	}
	
	/**
	 * Sends an Event to the server.
	 * @param event The byte array representing the event data.
	 * @throws IotCoreException if the client is not connected.
	 */
	public void setEvent(byte[] event) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		client.publish(this.options.buildTopic(EVENTS_TOPIC), event);
	}
	
	/**
	 * Sends an Event with a sub-topic to the server.
	 * @param subEvent The sub-topic to add to the default Event topic: <code>"events/subEvent"</code>
	 * @param event The byte array an Event data.
	 * @throws IotCoreException if the client is not connected.
	 */
	public void setSubEvent(String subEvent, byte[] event) throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		// For example, subEvent "alarm" publishes to "/devices/<deviceId>/events/alarm".
		client.publish(this.options.buildTopic(EVENTS_TOPIC + '/' + subEvent), event);
	}

	/**
	 * Sets the listener on the device's configuration.
	 * Listener will be called every time a configuration message is received from the server.
	 * A listener can be set only once. If an new listener is required, the current listener must first be cleared
	 * using {@link Device#clearConfigListener()}.
	 * @param listener Listener that will receive the byte array representing the new configuration.
	 * @throws IotCoreException if the device is not connected.
	 */
	public void setConfigListener(ConfigListener listener) throws IotCoreException {
		// A second call while a listener is held is ignored without error; clearConfigListener()
		// must run first for a new one to take effect.
		if (this.listener == null) {
			this.listener = listener;
			// The topic listener is installed before subscribing because Client.subscribe() throws
			// when no listener is installed.
			this.client.setTopicListener(new TopicListener() {
				@Override
				public void onDataReceived(String topic, byte[] dataReceived) {
					// After clearConfigListener() the subscription stays active, and config
					// messages that arrive afterwards are dropped here.
					if (Device.this.listener != null) {
						// Only messages on this device's config topic reach the listener; any
						// other topic is ignored.
						if (topic.equals(options.buildTopic(CONFIG_TOPIC))) {
							Device.this.listener.onConfigChanged(dataReceived);
						}
					}
				}
			});
			// Subscribing throws if the client is not connected, so this method can only succeed
			// after connect(); on failure the listener is released so that a later call can retry.
			try {
				this.client.subscribe(this.options.buildTopic(CONFIG_TOPIC));
			} catch (IotCoreException e) {
				this.listener = null;
				throw e;
			}
		}
	}
	
	/**
	 * Clears the listener previously set using {@link Device#setConfigListener(ConfigListener)}.
	 */
	public void clearConfigListener() {
		this.listener = null;
	}

	/**
	 * Connects the device to the server.
	 * @throws IotCoreException if already connected.
	 */
	public void connect() throws IotCoreException {
		if (isConnected()) {
			throw new IotCoreException(DEVICE_ALREADY_CONNECTED);
		}
		// If the client throws, the flag below stays false and connect() can be called again.
		this.client.connect(this.options);
		this.connected = true;
	}
	
	/**
	 * Disconnects the device from the server.
	 * @throws IotCoreException if not connected.
	 */
	public void disconnect() throws IotCoreException {
		if (!isConnected()) {
			throw new IotCoreException(DEVICE_NOT_CONNECTED);
		}
		this.client.disconnect();
		this.connected = false;
	}
	
	/**
	 * Returns the connected status, as reported by the underlying client.
	 * @return <code>true</code> if connected; <code>false</code> otherwise.
	 */
	public boolean isConnected() {
		// The flag is refreshed from the client on every call, so a dropped connection shows up
		// here without a call to disconnect().
		this.connected = client.isConnected();
		return this.connected;
	}
}
