// Stand-in for a Google Mobile Ads internal type that com.google.android.gms.d.k.a(Context) wires (not served).
package com.google.android.gms.internal.ads;

public interface hc {
}
