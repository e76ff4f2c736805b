/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package ru.mitario.klanz;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.mitario.klanz.permission.C2D_MESSAGE";
  }
}
