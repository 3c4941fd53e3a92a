/*
 * Holds a compile-time build flag that is fixed to false.
 */
package nn.pia.direct;

public class DirectBuildType {
	final static public boolean IsDebug = false;
}
