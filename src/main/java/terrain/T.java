/*
 * Base for the terrain height classes; D converts degrees into the integer angle units used by
 * Theight and Tdem.
 */
package terrain;

import x.X;

public class T extends X {
	public static final int D = 2621440;
}
