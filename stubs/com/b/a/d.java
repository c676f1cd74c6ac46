// Stand-in for an obfuscated crash-report SDK entry point, com.b.a.d (no registry serves it):
// I(Context) starts it, b(Throwable) logs and keeps a non-fatal error.
package com.b.a;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class d {
	public static final List<Throwable> nonFatals = new CopyOnWriteArrayList<Throwable>();
	private static Context context;

	public static void I(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void b(Throwable throwable) {
		nonFatals.add(throwable);
		Log.w("CrashReport", "non-fatal", throwable);
	}
}
