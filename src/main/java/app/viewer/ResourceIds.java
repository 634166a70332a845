/*
 * Holds two fixed integer layout identifiers, assigned once in a static initializer.
 */
package app.viewer;

public final class ResourceIds {
	public static final int brochureLayout;
	public static final int viewerLayout;


	static {
		brochureLayout = 2131558430;
		viewerLayout = 2131558495;
	}

}
