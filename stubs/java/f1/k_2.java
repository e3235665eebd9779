// Stand-in for the permission library's default handling, outside code that no registry serves.
package f1;

import java.util.List;

public final class k_2 {
  private k_2() {
  }

  /** The library's default for a denial: it does nothing. */
  public static void a(l_2 callback, List deniedPermissions, boolean grantedAll) {
  }
}
