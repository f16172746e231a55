/*
 * Holds a public int value array with a float threshold.
 */
package dradebex;

public class IntChannel {
    
    
    public int[] values;
    public float threshold;

}
