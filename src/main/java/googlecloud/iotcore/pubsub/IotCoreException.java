/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package googlecloud.iotcore.pubsub;

public class IotCoreException extends Exception {

	public IotCoreException(String message) {
		super(message);
	}
	
	public IotCoreException(Throwable t) {
		super(t);
	}
	
}
