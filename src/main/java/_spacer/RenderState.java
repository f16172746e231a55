/*
 * Bundles render flags with the texture, alpha and lighting channels that a mesh's triangles draw
 * from.
 */
package _spacer;

import dradebex.PixelBuffer;
import dradebex.ByteChannel;
import dradebex.IntChannel;

public class RenderState
{
    public RenderState(int flags, 
                       PixelBuffer buf, 
                       ByteChannel alphaChannel,
                       IntChannel light)
    {
        this.flags = flags;
        this.texture = buf;
        this.alphaChannel = alphaChannel;
        this.light = light;
    }
    
    public final IntChannel getLight()
    {
        return light;
    }
    
    /**
     * The low byte picks the draw mode in Triangle.render; in MeshRenderer, bit 0x100 skips the
     * facing test and bit 0x200 skips the RenderNode transform and face calls.
     */
    public final int getFlags()
    {
        return flags;
    }
    
    public final PixelBuffer getTexture()
    {
        return texture;
    }
    
    public final ByteChannel getAlphaChannel()
    {
        return alphaChannel;
    }
    
    private int flags;
    private PixelBuffer texture;
    private ByteChannel alphaChannel;
    private IntChannel light;
}
