package com.Ralritec.djremixviral.populer2021;

	/**
	 * Fallback that shows dialog 2 with only title and description, when metadata is not used.
	 */
	final class Audioplayer_1610590293_3315eb40c0$18 implements Runnable 
	{
		final Audioplayer_1610590293_3315eb40c0 this$0;
		final AudioItem val$audioItem;
		
		Audioplayer_1610590293_3315eb40c0$18(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item)
		{
			this$0 = activity;
			val$audioItem = item;
		}

		@Override
		public final void run() 
		{
			this$0.removeDialog(3);
	    	Audioplayer_1610590293_3315eb40c0.access$5300(this$0);  
	    	Audioplayer_1610590293_3315eb40c0.access$5500(this$0);
	    	this$0.infoTitle = val$audioItem.title;
	    	// These are empty strings rather than null, matching the null-metadata path.
	    	this$0.infoArtist = "";
	    	this$0.infoAlbum = "";
	    	this$0.infoYear = "";
	    	this$0.infoExtra = "";
	    	this$0.infoDescription = val$audioItem.description;
	    	Audioplayer_1610590293_3315eb40c0.access$5100(this$0);  			
			this$0.infoReady = true;
			this$0.showDialog(2);
		}				
	}
