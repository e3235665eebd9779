/*
 * Holds integer identifiers as public static fields that any code can reassign.
 */
package app.support;

public abstract class DrawableResIds {
  public static int drawableResA = 0x7f080080;
  public static int drawableResB = 0x7f0800eb;
  public static int drawableResC = 0x7f080153;
  public static int drawableResD = 0x7f08018b;
  public static int drawableResE = 0x7f0801d9;
  public static int drawableResF = 0x7f080220;
}
