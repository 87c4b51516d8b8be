package app.core;

import app.collections.LazyBase;

import app.callbacks.Callback;

import app.lazy.EmptyValue;

public final class RuntimeProvider extends LazyBase implements Callback {

	/**
	 * RUNTIME (kind 0) is the only instance whose get() returns the Runtime; DEFAULT (kind 2)
	 * always yields EmptyValue.INSTANCE.
	 */
	public static final RuntimeProvider RUNTIME = new RuntimeProvider(0);
	public static final RuntimeProvider DEFAULT = new RuntimeProvider(2);

	public final int kind;

	public RuntimeProvider(int kind) {
		super(0);
		this.kind = kind;
	}

	@Override
	public final Object get() {
		EmptyValue empty = EmptyValue.INSTANCE;
		// only kind 0 supplies the runtime; every other kind yields the empty value
		switch (kind) {
			case 0:
				return Runtime.getRuntime();
		}
		return empty;
	}
}
