package _spacer;

import _math.Vector3;

/**
 * BoundingBox.
 */
public class BoundingBox
{
	/**
	 * Scratch Vector3.
	 */
	private Vector3 scratch;
	
	/**
	 * Array of points.
	 */
	private Vector3[] points;
	
	/**
	 * Class-constructor.
	 */
	public BoundingBox(int vertices, ClipVertex[] data)
	{
		// The bounds start empty, so the first vertex sets them on each axis.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		for (int i = 0;  i < vertices; ++i)
		{
			if (data[i].worldPos.x < minX)
				minX = data[i].worldPos.x;
			if (data[i].worldPos.x > maxX)
				maxX = data[i].worldPos.x;
			if (data[i].worldPos.y < minY)
				minY = data[i].worldPos.y;
			if (data[i].worldPos.y > maxY)
				maxY = data[i].worldPos.y;
			if (data[i].worldPos.z < minZ)
				minZ = data[i].worldPos.z;
			if (data[i].worldPos.z > maxZ)
				maxZ = data[i].worldPos.z;
		}
		this.points = new Vector3[8];
		this.points[0] = new Vector3(minX, minY, minZ);
		this.points[1] = new Vector3(maxX, minY, minZ);
		this.points[2] = new Vector3(minX, maxY, minZ);
		this.points[3] = new Vector3(maxX, maxY, minZ);
		this.points[4] = new Vector3(minX, minY, maxZ);
		this.points[5] = new Vector3(maxX, minY, maxZ);
		this.points[6] = new Vector3(minX, maxY, maxZ);
		this.points[7] = new Vector3(maxX, maxY, maxZ);
		this.scratch = new Vector3();
	}
	
	/**
	 * Projects the "points" onto the given Camera, and returns its clip type.<br>
	 * @param camera <b>Camera</b>: Camera to project points to<br>
	 * @return int: clip type (0: inside, 1: partially outside, 2: outside)<br>
	 * @pre Uses prestored points<br>
	 * @pre Needs filled Camera<br>
	 * @post Clip type returned<br>
	 * @note Uses scratch Vector3<br>
	 */
	public int classify(Camera camera)
	{
		// 63 sets all six plane bits; AND keeps the planes that every corner is outside of.
		int tmpClip = 63;
		int tmpUnion = 0;
		int loop = 0;
		for (; loop < 8; ++loop)
		{
			this.scratch.copy(points[loop]);
			// Passes the camera as a Matrix4, so Camera must extend Matrix4.
			this.scratch.transform(camera);
			int tmpResult = 0;
			if (this.scratch.x > this.scratch.z) ++tmpResult;
			if (this.scratch.x < -this.scratch.z) tmpResult += 2;
			if (this.scratch.y > this.scratch.z) tmpResult += 4;
			if (this.scratch.y < -this.scratch.z) tmpResult += 8;
			if (this.scratch.z > camera.getFarPlane()) tmpResult += 16;
			if (this.scratch.z < camera.getNearPlane()) tmpResult += 32;
			tmpClip &= tmpResult;
			tmpUnion |= tmpResult;
		}
		// A plane shared by all eight corners means the box is fully outside; any bit in the union
		// means it is only partly outside.
		if (tmpClip != 0) return 2;
			else if (tmpUnion != 0) return 1;
		return 0;
	}
}
