package _spacer;

import _misc.ObjectPool;

/**
 * Pool of mesh points.
 */
public class PointPool extends ObjectPool
{
	/**
	 * Class-constructor.<br>
	 * Requires min capacity, and growth-factor.<br>
	 * @param capacity <b>int</b>: standard capacity<br>
	 * @param growSize <b>int</b>: growth-factor<br>
	 */
	public PointPool(int capacity, int growSize)
	{
		super(capacity, growSize);
	}

	
	/**
	 * Adds a copy of the given MeshPoint to the pool.
	 */
	public final MeshPoint addPoint(MeshPoint src)
	{
		if (super.numPooled >= super.capacity)
			super.grow();
		// Copies values into a reused object; position is not copied and keeps its old value.
		MeshPoint tmp = (MeshPoint)super.objects[super.numPooled];
		tmp.u = src.u;
		tmp.v = src.v;
		tmp.alphaU = src.alphaU;
		tmp.alphaV = src.alphaV;
		// Colour components are copied into this point's own colour object, so the source is never
		// shared.
		tmp.colour.red = src.colour.red;
		tmp.colour.green = src.colour.green;
		tmp.colour.blue = src.colour.blue;
		++super.numPooled;
		return tmp;
	}
	
	/**
	 * @see ObjectPool#createObject()
	 */
	public final Object createObject()
	{
		return new MeshPoint();
	}
}
