/*
 * Builds a progress dialog from one layout and keeps its five views, so each setter only pushes
 * one value into one view; callers create it, then fill in the icon, name, bar, percent text and
 * button as a download runs.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of one download: the file's icon and name, a bar in percent, the percent as text and
 * a cancel button.
 */
public class DownloadProgressDialog extends Dialog
{
	private ImageView mImage;
	private TextView mMessage;
	private ProgressBar mProgress;
	private TextView mRange;
	private Button mButton;

	public DownloadProgressDialog(Context context, int theme)
	{
		super(context, theme);
		// The layout must be set before the findViewById calls, or every lookup returns null.
		setContentView(R.layout.download_progress_dialog);
		mImage = (ImageView) findViewById(R.id.download_progress_icon);
		mMessage = (TextView) findViewById(R.id.download_progress_message);
		mProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
		mRange = (TextView) findViewById(R.id.download_progress_range);
		mButton = (Button) findViewById(R.id.download_progress_button);
	}

	public void setImage(int resId)
	{
		mImage.setImageResource(resId);
	}

	public void setMessage(String message)
	{
		mMessage.setText(message);
	}

	public void setButton(String text, View.OnClickListener listener)
	{
		mButton.setText(text);
		mButton.setOnClickListener(listener);
		// The button is made visible here, whatever visibility the layout gave it.
		mButton.setVisibility(View.VISIBLE);
	}

	public void setProgress(int progress)
	{
		// The bar takes the percent as it is given, with no check of its range.
		mProgress.setProgress(progress);
	}

	public void setRange(String range)
	{
		mRange.setText(range);
	}
}
