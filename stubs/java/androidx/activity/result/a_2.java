// Stand-in for the activity-result callback of a library that no registry serves.
package androidx.activity.result;

public interface a_2 {
  void a(Object result);
}
