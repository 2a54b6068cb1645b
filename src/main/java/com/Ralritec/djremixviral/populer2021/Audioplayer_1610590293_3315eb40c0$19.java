package com.Ralritec.djremixviral.populer2021;

import android.widget.Toast;

	/**
	 * Failure path: it closes dialog 3 and shows a toast instead of dialog 2.
	 */
	final class Audioplayer_1610590293_3315eb40c0$19 implements Runnable 
	{
		final Audioplayer_1610590293_3315eb40c0 this$0;
		
		Audioplayer_1610590293_3315eb40c0$19(Audioplayer_1610590293_3315eb40c0 activity)
		{
			this$0 = activity;
		}

		@Override
		public final void run() 
		{
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}				
	}
