// Stand-in for a Play Services internal type that com.google.android.gms.d.Tasks.create(Context) wires (not served).
package com.google.a.b.a;

import android.content.Context;

import com.google.android.gms.internal.ads.ed;

public final class j implements ed {
    private final Context a;

    public j(Context context) {
        this.a = context;
    }

    @Override
    public final Object b() {
        return this.a;
    }
}
