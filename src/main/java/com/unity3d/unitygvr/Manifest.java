/*
 * Exposes a single custom permission name as a string constant, nested under a permission holder
 * class.
 */
package com.unity3d.unitygvr;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.obririx.tokimekiidol.permission.C2D_MESSAGE";
  }
}
