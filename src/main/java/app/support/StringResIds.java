/*
 * Holds integer identifiers as public static fields that any code can reassign. ErrorDialogs
 * passes several of them to Activity.getString, so they must name string resources. Reassigning
 * one changes what the next dialog loads.
 */
package app.support;

public abstract class StringResIds {
  public static int stringResUpperA = 0x7f0f0063;
  public static int stringResUpperB = 0x7f0f0064;
  public static int stringResUpperC = 0x7f0f006f;
  public static int stringResUpperD = 0x7f0f0070;
  public static int stringResUpperE = 0x7f0f0072;
  public static int stringResUpperF = 0x7f0f0077;
  public static int stringResUpperG = 0x7f0f00a1;
  public static int stringResUpperH = 0x7f0f00a2;
  public static int stringResUpperI = 0x7f0f00a3;
  public static int stringResUpperJ = 0x7f0f00a4;
  public static int stringResUpperK = 0x7f0f00a5;
  public static int stringResUpperL = 0x7f0f00a7;
  public static int stringResUpperM = 0x7f0f00e7;
  public static int stringResUpperN = 0x7f0f00e8;
  public static int stringResUpperO = 0x7f0f00e9;
  public static int stringResUpperP = 0x7f0f00ea;
  public static int stringResUpperQ = 0x7f0f00ee;
  /**
   * ErrorDialogs loads this message for reason -13.
   */
  public static int errorChecksum = 0x7f0f00ef;
  public static int stringResUpperS = 0x7f0f00f2;
  /**
   * This is the label of the only button in both ErrorDialogs dialogs.
   */
  public static int buttonOk = 0x7f0f00f3;
  public static int stringResUpperU = 0x7f0f00f9;
  public static int stringResUpperV = 0x7f0f00fc;
  public static int stringResUpperW = 0x7f0f010a;
  public static int stringResUpperX = 0x7f0f0110;
  public static int stringResUpperY = 0x7f0f0111;
  public static int stringResUpperZ = 0x7f0f0113;
  /**
   * showInfoDialog always loads this message.
   */
  public static int infoMessage = 0x7f0f0021;
  public static int stringResA0 = 0x7f0f0114;
  /**
   * ErrorDialogs loads this message for reason -5.
   */
  public static int errorNetwork = 0x7f0f0023;
  public static int stringResB0 = 0x7f0f0115;
  /**
   * ErrorDialogs loads this message for reason -8.
   */
  public static int errorServer = 0x7f0f0024;
  public static int stringResC0 = 0x7f0f0118;
  /**
   * ErrorDialogs loads this message for reason -10.
   */
  public static int errorTimeout = 0x7f0f0025;
  public static int stringResD0 = 0x7f0f011a;
  /**
   * ErrorDialogs falls back to this message for any reason it does not map.
   */
  public static int errorGeneric = 0x7f0f0026;
  public static int stringResE0 = 0x7f0f011b;
  public static int stringResF = 0x7f0f0029;
  public static int stringResF0 = 0x7f0f011c;
  public static int stringResG = 0x7f0f002a;
  public static int stringResG0 = 0x7f0f011e;
  /**
   * ErrorDialogs loads this message for reason -14.
   */
  public static int errorAuth = 0x7f0f002b;
  public static int stringResH0 = 0x7f0f011f;
  public static int stringResI = 0x7f0f0040;
  public static int stringResI0 = 0x7f0f0122;
  public static int stringResJ = 0x7f0f0042;
  public static int stringResJ0 = 0x7f0f0123;
  public static int stringResK = 0x7f0f0049;
  public static int stringResK0 = 0x7f0f0124;
  public static int stringResL = 0x7f0f004a;
  public static int stringResL0 = 0x7f0f0125;
  public static int stringResM = 0x7f0f004b;
  public static int stringResM0 = 0x7f0f0126;
  public static int stringResN = 0x7f0f004c;
  public static int stringResN0 = 0x7f0f0127;
  /**
   * ErrorDialogs loads this message for reason -15.
   */
  public static int errorHost = 0x7f0f004d;
  public static int stringResO0 = 0x7f0f0129;
  public static int stringResP = 0x7f0f004f;
  public static int stringResP0 = 0x7f0f012a;
  public static int stringResQ = 0x7f0f0050;
  public static int stringResQ0 = 0x7f0f012b;
  public static int stringResR = 0x7f0f0051;
  public static int stringResR0 = 0x7f0f012c;
  public static int stringResS = 0x7f0f0052;
  public static int stringResS0 = 0x7f0f012d;
  public static int stringResT = 0x7f0f0053;
  public static int stringResT0 = 0x7f0f012f;
  public static int stringResU = 0x7f0f0054;
  public static int stringResU0 = 0x7f0f0131;
  public static int stringResV = 0x7f0f0055;
  public static int stringResV0 = 0x7f0f0132;
  public static int stringResW = 0x7f0f0058;
  public static int stringResX = 0x7f0f0059;
  /**
   * This is the title of both ErrorDialogs dialogs.
   */
  public static int dialogTitle = 0x7f0f005a;
  public static int stringResZ = 0x7f0f005e;
}
