// Stand-in for a Google Mobile Ads internal type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.google.android.gms.ads.internal;

import android.content.Context;

public final class av {
    private static final av a = new av();

    public static av C() {
        return a;
    }

    public final void a(Context context) {
    }
}
