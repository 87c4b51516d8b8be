package app.core;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Kind 0 is a positive dialog button, kind 1 a negative one, and any other kind shows version
 * text.
 */
public final class ClickAction implements View.OnClickListener {
	public final int kind;
	public final Object callback;
	public final Object payload;

	/**
	 * Always builds a negative-button action (kind 1).
	 */
	public ClickAction(AlertDialog dialog, Function0 negativeClick) {
		this.kind = 1;
		this.payload = dialog;
		this.callback = negativeClick;
	}

	/**
	 * Kinds 0 and 1 expect a Function0 and an AlertDialog; other kinds expect an AppCompatTextView
	 * and a Ref.ObjectRef. A wrong type throws ClassCastException on click.
	 */
	public ClickAction(int kind, Object callback, Object payload) {
		this.kind = kind;
		this.callback = callback;
		this.payload = payload;
	}

	@Override
	public final void onClick(View view) {
		int kind = this.kind;
		Object payload = this.payload;
		Object callback = this.callback;
		switch (kind) {
			case 0: {
				// positive button: run the callback, then close the dialog
				Function0 positiveClick = (Function0) callback;
				AlertDialog dialog = (AlertDialog) payload;
				Intrinsics.checkNotNullParameter(positiveClick, "$positiveClick");
				Intrinsics.checkNotNullParameter(dialog, "$customDialog");
				positiveClick.invoke();
				dialog.dismiss();

				return;
			}
			case 1: {
				// negative button: close the dialog, then run the callback
				AlertDialog dialog = (AlertDialog) payload;
				Function0 negativeClick = (Function0) callback;
				Intrinsics.checkNotNullParameter(dialog, "$customDialog");
				Intrinsics.checkNotNullParameter(negativeClick, "$negativeClick");
				dialog.dismiss();
				negativeClick.invoke();

				return;
			}
			default: {
				// show the version text in the given view
				AppCompatTextView textView = (AppCompatTextView) callback;
				Ref.ObjectRef versionDetail = (Ref.ObjectRef) payload;
                Intrinsics.checkNotNullParameter(versionDetail, "$versionDetail");
                // A null text view is skipped; versionDetail must not be null.
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText((CharSequence) versionDetail.element);
                }

                return;
			}
		}
	}
}
