/*
 * Holds integer identifiers as reassignable public static fields.
 */
package app.support;

public abstract class MiscResIds {
  public static int miscResA = 0x7f05001e;
  public static int miscResB = 0x7f05031d;
}
