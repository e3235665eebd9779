// Stand-in for the activity-result registry of a library that no registry serves.
package androidx.activity.result;

public interface b_2 {
  /** Registers contract and callback; the returned launcher starts the request. */
  c_2 A(c.a_2 contract, a_2 callback);
}
