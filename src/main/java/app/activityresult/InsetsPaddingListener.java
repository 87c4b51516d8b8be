/*
 * Serves two uses through shared public fields. The XML constructor reads a ConstraintLayout State
 * element and records its two resource ids, inflating and cloning a ConstraintSet when the second
 * id names a layout. The listener method reads view, heightOffset and layoutId as a target View, a
 * height offset and a top-padding offset, and sizes that view from the system-bar top inset.
 */
package app.activityresult;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.R;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public Object view;
    public int heightOffset;
    public Object constraintSet;
    public int layoutId;

    public InsetsPaddingListener(){}

    public InsetsPaddingListener(final Context context, final XmlResourceParser xmlResourceParser) {
        // Starts at -1 so that when the attribute is absent, getResourceId hands back -1 as its
        // default.
        this.layoutId = -1;
        this.view = new ArrayList();
        TypedArray typedArray = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), R.styleable.State);
        int indexCount = typedArray.getIndexCount();
        int i = 0;
        // getIndexCount counts only attributes actually present in the element, and getIndex maps
        // each one to its position in R.styleable.State.
        while (indexCount > i) {
            int index = typedArray.getIndex(i);
            if (index == 0) {
                // Position 0 stores a resource id in heightOffset, not a pixel size.
                this.heightOffset = typedArray.getResourceId(index, this.heightOffset);
            }
            else if (index == 1) {
                this.layoutId = typedArray.getResourceId(index, this.layoutId);
                final String typeName = context.getResources().getResourceTypeName(this.layoutId);
                context.getResources().getResourceName(this.layoutId);
                // Only an id whose resource type is layout is inflated; other types just keep the
                // id.
                if ("layout".equals(typeName)) {
                    ConstraintSet constraintSetData = new ConstraintSet();
                    this.constraintSet = constraintSetData;
                    // The inflated root is cast to ConstraintLayout, so the layout's root must be
                    // one. clone copies each child's constraints into the new set.
                    constraintSetData.clone((ConstraintLayout) LayoutInflater.from(context).inflate(this.layoutId, (ViewGroup)null));
                }
            }
            ++i;
        }
        // Recycling happens after the loop because the TypedArray must not be read once recycled.
        typedArray.recycle();
    }

    // Grows the view's height and top padding by the top inset
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        // Only the system-bar top inset is used. For example, top 24, heightOffset 56 and layoutId
        // 8 give height 80 and top padding 32.
        final int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        final int heightOffset = this.heightOffset;
        final Object target = this.view;
        // A negative heightOffset leaves the layout height alone, and only the padding changes.
        if (heightOffset >= 0) {
            final ViewGroup.LayoutParams layoutParams = ((View)target).getLayoutParams();
            layoutParams.height = top + this.heightOffset;
            ((View)target).setLayoutParams(layoutParams);
        }
        final View targetView = (View)target;
        // Left, right and bottom padding are kept, while the top padding is replaced with the
        // inset plus layoutId rather than added to the old value.
        targetView.setPadding(targetView.getPaddingLeft(), top + this.layoutId, targetView.getPaddingRight(), ((View)this.view).getPaddingBottom());
        // The insets are returned unchanged rather than consumed.
        return insets;
    }
}
