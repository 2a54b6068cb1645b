package com.Ralritec.djremixviral.populer2021;

	/**
	 * Fills the activity's info fields from the metadata for one item, then shows dialog 2.
	 */
	final class Audioplayer_1610590293_3315eb40c0$17 implements MetadataCallback 
	{
		final Audioplayer_1610590293_3315eb40c0 this$0;
		final AudioItem val$audioItem;
		
		Audioplayer_1610590293_3315eb40c0$17(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item)
		{
			this$0 = activity;
			val$audioItem = item;
		}

		@Override
		public final void onMetadata(TrackMetadata result) 
		{
	    	// Dialog 3 is removed before dialog 2 is shown, so the two are never displayed
	    	// together.
	    	this$0.removeDialog(3);
	    	Audioplayer_1610590293_3315eb40c0.access$5300(this$0);    
	    	this$0.infoTitle = val$audioItem.title;
	    	// With null metadata, artist, album and year become empty strings, so no field is left
	    	// null.
	    	if (result != null)
	    	{
	    		this$0.infoArtist = result.artist;
	    		this$0.infoAlbum = result.album;
	    		this$0.infoYear = result.year;
	    	}
	    	else
	    	{
	    		this$0.infoArtist = "";
	    		this$0.infoAlbum = "";
	    		this$0.infoYear = "";
	    	}
	    	this$0.infoExtra = "";
	    	this$0.infoDescription = val$audioItem.description;
	    	Audioplayer_1610590293_3315eb40c0.access$5100(this$0);  				
	    	// infoReady is set before showDialog(2), so the dialog is built from complete fields.
	    	this$0.infoReady = true;
	    	Audioplayer_1610590293_3315eb40c0.access$5500(this$0);
	    	this$0.showDialog(2);
		}				
	}
