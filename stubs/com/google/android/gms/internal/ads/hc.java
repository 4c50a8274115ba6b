// Stand-in for a Google Mobile Ads internal type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.google.android.gms.internal.ads;

public interface hc {
}
