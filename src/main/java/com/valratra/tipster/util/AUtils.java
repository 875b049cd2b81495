package com.valratra.tipster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valratra.tipster.ATipSubmissionActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helpers for loading image files at reduced size.
 */
public class AUtils
{

	/**
	 * Attempt to load an image from the path provided and scale it based on the height and width based in.
	 * If successful, the Bitmap will be returned, otherwise null will be returned.
	 * @param aImagePath the image file path to load the bitmap
	 * @param aHeight the height used for scale bitmap
	 * @param aWidth the width used for scale bitmap
	 * @return Bitmap the sized bitmap inline with the height and width  
	 */
	public static Bitmap getScaledBitmap( String aImagePath, int aHeight, int aWidth )
	{
		// Null is returned when the path is null or the file cannot be opened. Errors are logged
		// under the ATipSubmissionActivity class name.
		Bitmap scaledBitmap = null;
		
		// verify the incoming image path
		if( aImagePath != null )
		{
			try
			{
				File imageFile = new File( aImagePath );
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile( aImagePath, options );
				
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				int scale = 1;
				while( true )
				{
					if( ( imageWidth / 2 < aWidth ) || ( imageHeight / 2 < aHeight ))
					{
						break;
					}
					imageWidth /= 2;
					imageHeight /= 2;
					scale *= 2;
				}
				
			    // decode the image file at the scale found above
			    BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			    scaledOptions.inSampleSize = scale;
			    
				FileInputStream imageFileInputStream = new FileInputStream( imageFile );
			    // A sample size of 2 halves each dimension, so 2000x1500 decodes to about
			    // 1000x750.
			    scaledBitmap = BitmapFactory.decodeStream( imageFileInputStream, null, scaledOptions );
			    imageFileInputStream.close();
			}
			catch( FileNotFoundException fnfe )
			{
				Log.e( ATipSubmissionActivity.class.getName(), "FileNotFoundException caught: " + fnfe.toString() );
			}
			catch( IOException ioException )
			{
				Log.e( ATipSubmissionActivity.class.getName(), "IOException caught: " + ioException.toString() );
			}
		}
		return scaledBitmap;
	}
	
	/**
	 * Attempt to load an image from the path provided and scale it based on the height and width based in.
	 * If successful, the Bitmap will be returned, otherwise null will be returned.
	 * @param aImagePath the image file path to load the bitmap
	 * @param aBitmapOptions the BitmapFactory.Option used for loading the scaled bitmap
	 * @param aHeight the height used for scale bitmap
	 * @param aWidth the width used for scale bitmap
	 * @return Bitmap the sized bitmap inline with the height and width  
	 */
	public static Bitmap getScaledBitmap( String aImagePath, BitmapFactory.Options aBitmapOptions, int aHeight, int aWidth )
	{
		Bitmap scaledBitmap = null;
		
		if( aImagePath != null )
		{
			if( aBitmapOptions != null )
			{
				try
				{
					// aBitmapOptions must already hold the image bounds in outWidth and outHeight.
					int imageWidth = aBitmapOptions.outWidth;
					int imageHeight = aBitmapOptions.outHeight;
					int scale = 1;
					// Halve while both halves stay at or above the target. For 3264x2448 into
					// 800x480, the steps go 1632x1224, then 816x612, and the next half (408) is
					// too narrow, so scale is 4.
					while( true )
					{
						if( ( imageWidth / 2 < aWidth ) || ( imageHeight / 2 < aHeight ))
						{
							break;
						}
						imageWidth /= 2;
						imageHeight /= 2;
						scale *= 2;
					}
					
				    //Decode the image file into a Bitmap sized to fill the view
				    BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
				    scaledOptions.inSampleSize = scale;
				    
				    // decodeStream returns null for data it cannot decode. That null passes
				    // straight through to the caller.
				    BufferedInputStream imageInputStream = new BufferedInputStream(new FileInputStream( aImagePath ));
				    scaledBitmap = BitmapFactory.decodeStream(imageInputStream, null, scaledOptions );
				    imageInputStream.close();
				}
				catch( FileNotFoundException fnfe )
				{
					Log.e( ATipSubmissionActivity.class.getName(), "FileNotFoundException caught: " + fnfe.toString() );
				}
				catch( IOException ioException )
				{
					Log.e( ATipSubmissionActivity.class.getName(), "IOException caught: " + ioException.toString() );
				}
			}
		}
		return scaledBitmap;
	}
}
