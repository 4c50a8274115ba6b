// Stand-in for android.arch.lifecycle.e, the type of a field in com.google.android.gms.d.Tasks (not in the served jar).
package android.arch.lifecycle;

public interface e {
}
