/*
 * Recycles Triangle objects: addTriangle fills the next preallocated slot, growing the array when
 * full, and reset lets slots be reused.
 */
package _spacer;

import _math.Vector3;

import _misc.ObjectPool;

/**
 * Triangle pool.
 */
public class TrianglePool extends ObjectPool
{
	/**
	 * Class-constructor.
	 */
	public TrianglePool(int size, int growSize)
	{
		super(size, growSize);
	}

	
	/**
	 * Adds a new Triangle to the pool.<br>
	 */
	public final Triangle addTriangle(RenderState state, ClipVertex vertexA, ClipVertex vertexB, ClipVertex vertexC, MeshPoint pointA, MeshPoint pointB, MeshPoint pointC, Vector3 normal, int flags)
	{
		// Growing first gives numPooled a filled slot to index.
		if (super.numPooled >= super.capacity)
			super.grow();
		Triangle tmp = (Triangle)super.objects[super.numPooled];
		tmp.setState(state);
		tmp.vertices[0] = vertexA;
		tmp.vertices[1] = vertexB;
		tmp.vertices[2] = vertexC;
		tmp.points[0] = pointA;
		tmp.points[1] = pointB;
		tmp.points[2] = pointC;
		// The normal is copied into the triangle's own vector, while vertices and points are
		// stored by reference.
		tmp.normal.copy(normal);
		tmp.setFlags(flags);
		++super.numPooled;
		return tmp;
	}
	
	/**
	 * @see ObjectPool#createObject
	 */
	public final Object createObject()
	{
		return new Triangle();
	}
}
