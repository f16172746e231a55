/*
 * Holds a public byte sample array with a float threshold.
 */
package dradebex;

public class ByteChannel {

	
	public byte[] samples;
	public float threshold;

}
