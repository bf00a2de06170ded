/*
 * Holds the permission name that other code reads as Manifest.permission.C2D_MESSAGE.
 */
package jp.obririx.unity.plugin;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.obririx.tokimekiidol.permission.C2D_MESSAGE";
	}
}
