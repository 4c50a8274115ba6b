// Stand-in for a Play Services internal type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.google.android.gms.common.util;

public final class m implements com.google.android.gms.internal.ads.r {
}
