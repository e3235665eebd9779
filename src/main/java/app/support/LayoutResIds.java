/*
 * Holds integer identifiers as reassignable public static fields.
 */
package app.support;

public abstract class LayoutResIds {
  public static int layoutResA = 0x7f0b001c;
  public static int layoutResB = 0x7f0b0021;
}
