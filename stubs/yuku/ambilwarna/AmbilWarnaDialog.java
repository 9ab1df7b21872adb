package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the AmbilWarna colour picker dialog: a swatch of the colour and a red, a green and a
 * blue bar to change it. OK answers the listener with the colour; Cancel or closing the dialog
 * answers that it was cancelled.
 */
public class AmbilWarnaDialog
{
	public interface OnAmbilWarnaListener
	{
		/** The picker was cancelled. */
		void onCancel(AmbilWarnaDialog dialog);

		/** A colour was chosen. */
		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog dialog;
	private final View swatch;
	private final SeekBar[] bars = new SeekBar[3];

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener)
	{
		swatch = new View(context);
		swatch.setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(swatch);
		// The colour is set with red, green and blue bars here, unlike AmbilWarna, which picks it
		// with a hue bar and a saturation-value square.
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < bars.length; i++)
		{
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					swatch.setBackgroundColor(getColor());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			layout.addView(bars[i]);
		}
		swatch.setBackgroundColor(getColor());

		dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	private int getColor()
	{
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	/** Shows the picker. */
	public void show()
	{
		dialog.show();
	}
}
