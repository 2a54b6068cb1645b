package com.Ralritec.djremixviral.populer2021;

	/**
	 * Receives the load result for one AudioItem and hands it to the activity.
	 */
	final class Audioplayer_1610590293_3315eb40c0$16 implements TrackLoader.LoadCallback 
	{
		final Audioplayer_1610590293_3315eb40c0 this$0;
		final AudioItem val$audioItem;
		
		Audioplayer_1610590293_3315eb40c0$16(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item)
		{
			this$0 = activity;
			val$audioItem = item;
		}

		@Override
		public final void onLoaded(TrackResult result) 
		{
			Audioplayer_1610590293_3315eb40c0.access$3300(this$0, val$audioItem, result);
		}

		@Override
		public final void onMessage(String message, int imageId) 
		{		
			// Only messages with an imageId of -3 or -1 are stored. All others are dropped.
			if (imageId == -3 || 
					imageId == -1)
				this$0.errorMessage = message;
		}				
	}
