/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package dk.jaltator.themansionstory;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="dk.jaltator.themansionstory.permission.C2D_MESSAGE";
  }
}
