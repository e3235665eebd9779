// Stand-in for the permission library's result callback, outside code that no registry serves.
package f1;

import java.util.List;

public interface l_2 {
  void a(List deniedPermissions, boolean grantedAll);

  void b(List deniedPermissions, boolean grantedAll);
}
