package app.ripple;

import android.graphics.drawable.Drawable;

import app.shape.DrawableDelegate;

public final class RippleState extends Drawable.ConstantState {
	public DrawableDelegate drawable;
	public boolean mutated;

	public RippleState(RippleState other) {
		// Builds a fresh drawable from the other's constant state; other.drawable must not be
		// null.
		this.drawable = (DrawableDelegate) other.drawable.constantState.newDrawable();
		this.mutated = other.mutated;
	}

	/**
	 * Leaves drawable null until it is assigned.
	 */
	public RippleState() {
	}

	@Override
	public final int getChangingConfigurations() {
		return 0;
	}

	@Override
	public final Drawable newDrawable() {
		return new InsetRippleDrawable(new RippleState(this));
	}
}
