package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog class, which no published artifact
 * holds. It is appcompat's AlertDialog; its builder a carries only the calls the screens make.
 */
public class c extends AlertDialog
{
	c(Context context)
	{
		super(context);
	}

	/**
	 * Builder: a() makes the dialog cancelable, a(View) sets its view, b(CharSequence) its message,
	 * a(OnClickListener) and b(OnClickListener) give the OK and Cancel buttons, b() creates it.
	 */
	public static class a
	{
		private final Context context;
		private boolean cancelable;
		private View view;
		private CharSequence message;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context)
		{
			this.context = context;
		}

		public a a()
		{
			this.cancelable = true;
			return this;
		}

		public a a(View view)
		{
			this.view = view;
			return this;
		}

		public a b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener)
		{
			this.positiveListener = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener)
		{
			this.negativeListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			this.cancelListener = listener;
			return this;
		}

		public c b()
		{
			c dialog = new c(this.context);
			if (this.view != null)
			{
				dialog.setView(this.view);
			}
			if (this.message != null)
			{
				dialog.setMessage(this.message);
			}
			if (this.positiveListener != null)
			{
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getText(android.R.string.ok), this.positiveListener);
			}
			if (this.negativeListener != null)
			{
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getText(android.R.string.cancel), this.negativeListener);
			}
			dialog.setCancelable(this.cancelable || (this.cancelListener != null));
			dialog.setOnCancelListener(this.cancelListener);
			return dialog;
		}
	}
}
