package _spacer;

import dradebex.PixelBuffer;
import dradebex.ByteChannel;
import dradebex.IntChannel;

/**
 * Holds per-mesh render settings; the low byte of flags selects the draw routine in
 * Triangle.render.
 */
public class RenderState
{
    /**
     * Every argument may be null; MeshData passes a null buffer when loading without a target.
     */
    public RenderState(int flags, 
                       PixelBuffer buf, 
                       ByteChannel camera,
                       IntChannel light)
    {
        this.flags = flags;
        this.position = buf;
        this.camera = camera;
        this.light = light;
    }
    
    public final IntChannel getLight()
    {
        return light;
    }
    
    public final int getFlags()
    {
        return flags;
    }
    
    public final PixelBuffer getPosition()
    {
        return position;
    }
    
    public final ByteChannel getCamera()
    {
        return camera;
    }
    
    private int flags;
    private PixelBuffer position;
    private ByteChannel camera;
    private IntChannel light;
}
