/*
 * Builds a ripple drawable limited to an oval mask that is inset by the same amount on every side.
 * The ripple colour comes from the theme's colorControlHighlight attribute, and falls back to
 * transparent when that attribute can't be resolved.
 */
package app.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;

import com.dordefen.printerutility.R;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.MaterialAttributes;

public abstract class RippleFactory {
	public static Drawable create(Context context, int amount) {
		return RippleFactory.createRipple(context, amount);
	}

	private static Drawable createRipple(Context context, int amount) {
		GradientDrawable gradient = new GradientDrawable();
		// As the mask, opaque white lets the ripple show across the whole oval.
		gradient.setColor(Color.WHITE);
		gradient.setShape(GradientDrawable.OVAL);
		// The amount is in pixels and is trimmed from each edge, so 8 on a 48x48 view leaves a
		// 32x32 oval.
		InsetDrawable inset = new InsetDrawable(gradient, amount, amount, amount, amount);
		ColorStateList transparent = ColorStateList.valueOf(Color.TRANSPARENT);
		TypedValue colorAttr = MaterialAttributes.resolve(context, R.attr.colorControlHighlight);
		ColorStateList highlight;
		if (colorAttr != null) {
			int resourceId = colorAttr.resourceId;
			// A non-zero resource id means the attribute points at a colour resource; otherwise
			// data holds the colour value itself.
			if (resourceId != 0) {
				highlight = AppCompatResources.getColorStateList(context, resourceId);
			} else {
				highlight = ColorStateList.valueOf(colorAttr.data);
			}
		} else {
			highlight = null;
		}
		// The content layer is null, so only the inset mask limits where the ripple draws.
		return new RippleDrawable(highlight != null ? highlight : transparent, null, inset);
	}
}
