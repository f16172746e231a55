package _spacer;

import dradebex.PixelBuffer;
import dradebex.ByteChannel;
import dradebex.IntChannel;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * MeshData.
 */
public class MeshData
{
	/**
	 * Number of points.
	 */
	public int pointCount;
	
	/**
	 * Number of vertices.
	 */
	public int vertexCount;
	
	/**
	 * Number of triangles.
	 */
	public int triangleCount;
	
	/**
	 * Array of vertices.
	 */
	public ClipVertex[] vertices;
	
	/**
	 * Array of points.
	 */
	public MeshPoint[] points;
	
	/**
	 * Array of triangles.
	 */
	public Triangle[] triangles;
	
	/**
	 * RenderState.
	 */
	private RenderState state;
	
	/**
	 * Creates empty mesh data.
	 */
	public MeshData() {
	}
	
	/**
	 * Class-constructor.
	 * @param fileName <b>String</b>: path of model file<br>.
	 * @param flags <b>int</b>: render flags<br>.
	 * @param buffer <b>PixelBuffer</b>: buffer to get setup from<br>.
	 * @param alphaChannel <b>ByteChannel</b>: alpha map<br>.
	 * @param light <b>IntChannel</b>: lighting data<br>.
	 * @param triFlags <b>int</b>: flags for every triangle<br>.
	 */
	public MeshData(String fileName, int flags, PixelBuffer buffer, ByteChannel alphaChannel, IntChannel light, int triFlags)
	{
		// Without a buffer, the loader gets zero width and height.
		if (buffer == null)
		{
			try
			{
				// Load failures are printed and passed on to the caller unchecked.
				new ModelLoader(this, fileName, 0, 0);
			}
			catch (IOException ioe) { System.out.println("TriMeshData: not able to get 3d-data from .TMD file"); throw new UncheckedIOException(ioe); }
		}
		else
		{
			try
			{
				new ModelLoader(this, fileName, buffer.getWidth(), buffer.getHeight());
			}
			catch (IOException ioe) { System.out.println("TriMeshData: not able to get 3d-data from .TMD file"); throw new UncheckedIOException(ioe); }
		}
		// All triangles share this one state object, so changing it affects the whole mesh.
		this.state = new RenderState(flags, buffer, alphaChannel, light);
		// Every triangle gets the same triFlags, replacing any flags set while loading.
		for (int loop = 0;  loop < this.triangleCount; ++loop)
		{
			this.triangles[loop].setState(this.state);
			this.triangles[loop].setFlags(triFlags);
		}
	}
	
	/**
	 * Getter for the state.
	 */
	public final RenderState getState()
	{
		return this.state;
	}
	
	/**
	 * Getter for the triangles.
	 */
	public final Triangle[] getTriangles()
	{
		return this.triangles;
	}
	
	/**
	 * Getter for the state's flags.<br>
	 * <b>Note</b>: These flags are different to the triangle's assigned flags.<br>
	 */
	public final int getFlags()
	{
		// Throws NullPointerException on a mesh built with the empty constructor, since state is
		// then null.
		return this.state.getFlags();
	}
	
	/**
	 * Getter for the vertices.
	 */
	public final ClipVertex[] getVertices()
	{
		return this.vertices;
	}
}
