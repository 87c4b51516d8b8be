package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RuntimeProvider extends Lambda implements Function0 {

	/**
	 * RUNTIME (kind 0) is the only instance whose invoke() returns the Runtime; DEFAULT (kind 2)
	 * always yields Unit.INSTANCE.
	 */
	public static final RuntimeProvider RUNTIME = new RuntimeProvider(0);
	public static final RuntimeProvider DEFAULT = new RuntimeProvider(2);

	public final int kind;

	public RuntimeProvider(int kind) {
		super(0);
		this.kind = kind;
	}

	@Override
	public final Object invoke() {
		Unit empty = Unit.INSTANCE;
		// only kind 0 supplies the runtime; every other kind yields the empty value
		switch (kind) {
			case 0:
				return Runtime.getRuntime();
		}
		return empty;
	}
}
