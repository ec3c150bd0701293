package googlecloud.iotcore;

/**
 * Receives each configuration that the cloud sends to the device, as its raw bytes.
 */
public interface ConfigListener {
	public void onConfigChanged(byte[] config);
}
