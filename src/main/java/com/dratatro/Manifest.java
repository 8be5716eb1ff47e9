/*
 * Holds the C2D_MESSAGE permission name as a constant string for code references.
 */
package com.dratatro;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.dratatro.permission.C2D_MESSAGE" ;
  }
}
