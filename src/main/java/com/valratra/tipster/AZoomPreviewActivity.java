/*
 * Shows the image whose path comes in the launching intent, scaled to the display, and closes when
 * it is touched; onCreate decodes the file through AUtils and makes the activity the image's touch
 * listener, which onTouch then uses to finish.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valratra.tipster.util.AUtils;

public class AZoomPreviewActivity extends Activity implements View.OnTouchListener
{
	private ImageView fZoomImageView;
	
	/**
	 *  (non-Javadoc)
	 *  @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.zoomview );
		String imagePath = getIntent().getStringExtra( ATipsterActivity.kImagePathKey );
		if( imagePath != null )
		{
			fZoomImageView = ( ImageView )findViewById( R.id.zoomimage );
			Display currentDisplay = getWindowManager().getDefaultDisplay();
			// Height goes before width, matching the order of AUtils.getScaledBitmap's parameters.
			Bitmap zoomImageBitmap = AUtils.getScaledBitmap( imagePath, currentDisplay.getHeight(), currentDisplay.getWidth() );
			if( zoomImageBitmap != null )
			{
				fZoomImageView.setImageBitmap( zoomImageBitmap );
				// Attached only after a successful decode, so a missing or unreadable image leaves
				// no touch-to-close path.
				fZoomImageView.setOnTouchListener( this );
			}
		}
	}

	/** 
	 *  @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch( View view, MotionEvent event )
	{
		boolean touchHandled = false;

		if( fZoomImageView == view )
		{
			finish();
			touchHandled = true;
		}
		return touchHandled;
	}
}
