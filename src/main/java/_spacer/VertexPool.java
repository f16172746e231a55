package _spacer;

import _math.Vector3;

import _misc.ObjectPool;

/**
 * Pool of clip vertices.
 */
public class VertexPool extends ObjectPool
{
	/**
	 * Class-constructor.<br>
	 * Requires min capacity, and growth-factor.<br>
	 * @param capacity <b>int</b>: standard capacity<br>
	 * @param growSize <b>int</b>: growth-factor<br>
	 */
	public VertexPool(int capacity, int growSize)
	{
		super(capacity, growSize);
	}
	
	/**
	 * Adds a new Vertex to the pool.
	 */
	public final ClipVertex addVertex(Vector3 vector)
	{
		if (super.numPooled >= super.capacity)
			super.grow();
		ClipVertex tmp = (ClipVertex)super.objects[super.numPooled];
		// Only clipPos is set; other fields keep their values from the object's previous use.
		tmp.clipPos.copy(vector);
		++super.numPooled;
		return tmp;
	}
	
	/**
	 * @see ObjectPool#createObject()
	 */
	public final Object createObject()
	{
		return new ClipVertex();
	}
}
