/*
 * A single callback through which a block of bytes is handed over with an int.
 */
package unnamed;

public interface DataHandler
{
	public abstract void onData(int udp, byte[] data);
}
