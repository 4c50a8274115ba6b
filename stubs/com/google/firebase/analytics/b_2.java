// Stand-in for a Firebase Analytics internal type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.google.firebase.analytics;

public final class b_2 implements com.google.android.gms.internal.ads.et {
}
