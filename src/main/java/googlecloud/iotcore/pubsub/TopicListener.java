/*
 * Callback receiving the topic name and raw payload of each message.
 */
package googlecloud.iotcore.pubsub;

public interface TopicListener {
	public void onDataReceived(String topic, byte[] dataReceived);
}
