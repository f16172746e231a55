package _misc;

/**
 * Standardized pooling of objects.<br>
 * <br>
 * //// Description: ObjectPool ////<br>
 * -- Number of pooled objects: int -- Counted objects<br>
 * -- Minimum size: int -- Ensures pool will have at least "capacity" objects (allocated at construction)<br>
 * -- Growth-factor: int -- Determines what size the pool will grow at if needed<br>
 * -- Objects: Object array -- Objects contained<br>
 */
public class ObjectPool
{
	/**
	 * Current amount of objects pooled.
	 */
	protected int numPooled;
	
	/**
	 * Minimum size of object pool.
	 */
	protected int capacity;
	
	/**
	 * Number of units to increase stack size if needed.
	 */
	protected int growSize;
	
	/**
	 * Array of objects.
	 */
	protected Object[] objects;
	
	/**
	 * Class-constructor.
	 * @param capacity <b>int</b>: minimum number of objects to construct<br>
	 * @param growSize <b>int</b>: amount to increase array by if needed<br>
	 * @post ObjectPool containing at least <b>capacity</b> number of objects<br>
	 */
	public ObjectPool(int capacity, int growSize)
	{
		// The growth step is at least 10, so a zero or negative value cannot stall growth.
		if (growSize <= 10) growSize = 10;
		this.numPooled = 0;
		this.capacity = capacity;
		this.growSize = growSize;
		this.objects = new Object[capacity];
		// Every slot is filled up front so callers can cast objects[numPooled] without a null
		// check.
		for (int loop = 0; loop < capacity; ++loop)
			this.objects[loop] = this.createObject();
	}
	
	/**
	 * Creates a new object.<br>
	 * @return Object: this object<br>
	 * @post An Object<br>
	 * <br>
	 * <i>Note</i><br>
	 * This method is overridden depending on what type of object you want to pool<br>
	 */
	public Object createObject()
	{
		return new Object();
	}
	
	/**
	 * Grows the size of the object pool.<br>
	 * @post The object pool is increased by <b>growSize</b>
	 */
	protected void grow()
	{
		// Capacity grows by growSize each time; for example 20 with growSize 10 becomes 30.
		this.capacity += this.growSize;
		Object[] tmpArray = this.objects;
		this.objects = new Object[this.capacity];
		System.arraycopy(tmpArray, 0, this.objects, 0, tmpArray.length);
		// New objects start at numPooled, which equals the old length only when grow is called
		// with the pool full, as the add methods do.
		for (int loop = 0; loop < this.growSize; ++loop)
			this.objects[this.numPooled + loop] = this.createObject();
	}
	
	/**
	 * Resets the position of the object pool.<br>
	 * @pre Requires nothing<br>
	 * @post Number of pooled objects is set to <b>0</b><br>
	 */
	public void reset()
	{
		// The objects are kept for reuse; later adds overwrite their fields instead of allocating.
		this.numPooled = 0;
	}
}
