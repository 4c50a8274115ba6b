// Stand-in for an AVLoadingIndicatorView library type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.wang.avi;

public final class d implements com.google.android.gms.internal.ads.hc {
}
