// Stand-in for the activity-result launcher of a library that no registry serves.
package androidx.activity.result;

public interface c_2 {
  void a(Object input);
}
