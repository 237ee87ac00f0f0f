package landanix.core.naed.client.core;

/**
 * Processing applied to transferred data; a transfer names its class in "filterimpl", and the
 * class has a public constructor taking a Conf.
 */
public interface TransferFilter {

	void init(TransferController controller) throws ClientException;

	Object execute(Object data) throws ClientException;

	void clean();
}
