package landanix.core.naed.client.util;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF).
 */
public class CRC16 {

	/**
	 * @return the checksum as 4 upper case hex digits
	 */
	public String compute(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
			crc &= 0xFFFF;
		}
		return String.format("%04X", crc);
	}
}
