package app.core;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.collections.PathHolder;

import app.receivers.BaseDialog;
import app.receivers.CustomDialog;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import app.support.Checks;

import app.callbacks.Callback;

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
	public ClickAction(CustomDialog dialog, Callback negativeClick) {
		this.kind = 1;
		this.payload = dialog;
		this.callback = negativeClick;
	}

	/**
	 * Kinds 0 and 1 expect a Callback and a CustomDialog; other kinds expect an AppCompatTextView
	 * and a PathHolder. A wrong type throws ClassCastException on click.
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
				Callback pos = (Callback) callback;
				BaseDialog d = (CustomDialog) payload;
				Checks.checkNotNullParameter(pos, "$positiveClick");
				Checks.checkNotNullParameter(d, "$customDialog");
				pos.get();
				d.dismiss();

				return;
			}
			case 1: {
				// negative button: close the dialog, then run the callback
				BaseDialog d = (CustomDialog) payload;
				Callback neg = (Callback) callback;
				Checks.checkNotNullParameter(d, "$customDialog");
				Checks.checkNotNullParameter(neg, "$negativeClick");
				d.dismiss();
				neg.get();

				return;
			}
			default: {
				// show the version text in the given view
				AppCompatTextView textView = (AppCompatTextView) callback;
				PathHolder versionDetail = (PathHolder) payload;
                DashboardActivity.Companion companion = DashboardActivity.companion;
                Checks.checkNotNullParameter(versionDetail, "$versionDetail");
                // A null text view is skipped; versionDetail must not be null.
                if (textView != null) {
                    // 0 is View.VISIBLE.
                    textView.setVisibility(0);
                }

                if (textView != null) {
                    textView.setText((CharSequence) versionDetail.path);
                }

                return;
			}
		}
	}
}
