package landanix.core.naed.client.core;

/**
 * A transfer between two file systems.
 */
public interface TransferController {

	void begin();

	void cancel();

	Object execute() throws ClientException;
}
