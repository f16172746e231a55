/*
 * Adds public alpha bytes and highlights and shadows short arrays to PixelBuffer.
 */
package dradebex;

public class LayeredPixelBuffer extends PixelBuffer {
    
    
    public byte[] alpha;
	public short[] highlights;
	public short[] shadows;

}
