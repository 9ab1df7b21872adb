package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's web dialogs (here the feed dialog). No Facebook server is
 * reached: the dialog shows the parameters it was given and a Post and a Cancel button. Post
 * answers the listener with a bundle holding a new "post_id"; any other way of closing it answers
 * with a {@link FacebookOperationCanceledException}.
 */
public class WebDialog extends Dialog
{
	private final OnCompleteListener listener;
	private Bundle result;

	WebDialog(Context context, Bundle parameters, OnCompleteListener listener)
	{
		super(context);
		this.listener = listener;
		setTitle("Facebook");

		StringBuilder text = new StringBuilder();
		for (String key : parameters.keySet())
		{
			text.append(key).append(": ").append(parameters.get(key)).append('\n');
		}
		TextView textView = new TextView(context);
		textView.setText(text);

		Button post = new Button(context);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				result = new Bundle();
				result.putString("post_id", UUID.randomUUID().toString());
				dismiss();
			}
		});

		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textView);
		layout.addView(post);
		layout.addView(cancel);
		setContentView(layout);

		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (WebDialog.this.listener == null)
				{
					return;
				}
				if (result != null)
				{
					WebDialog.this.listener.onComplete(result, null);
				}
				else
				{
					WebDialog.this.listener.onComplete(null, new FacebookOperationCanceledException("User canceled"));
				}
			}
		});
	}

	/** What a closed dialog answers: the result, or else the error. */
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder
	{
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * This stub ignores the session; the SDK takes the app id and access token from it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters)
		{
			this.context = context;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(context, parameters, listener);
		}
	}
}
