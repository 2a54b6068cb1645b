/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the job
 * from the intent's action and reporting each outcome as a local broadcast. onStartCommand sees
 * cancel requests on the main thread before they are queued; it raises a flag and stops whichever
 * loader or expander is active, while onHandleIntent runs the other actions in order. The last
 * loaded or expanded playlist lives in a static field that expand and save read, so it must be set
 * first by a load, an expansion or setCurrentPlaylist. Each status change goes through setStatus,
 * which stores it in SharedPreferences so that the static helpers can report progress to other
 * components.
 */
package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for managing playlists on a background thread. */
public class Audioplayer_1610590289_d82a84044c_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand, and its queued
	 * copy does nothing.
	 */
	public static final String ACTION_SAVE_PLAYLIST = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD_PLAYLIST = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the replies; ERROR always carries EXTRA_STATUS and adds the filename or playlist
	 * id only when they are not null.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_ERROR = "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast.ERROR";

	/**
	 * The *_RES_ID extras hold string-array resource ids that are read during expansion.
	 */
	public static final String EXTRA_FILENAME = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Ralritec.djremixviral.populer2021.PlaylistManager.extra.PLAYLIST_ID";
		
	// Default is 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 
	
	/**
	 * getStatus and saveStatus open their preferences file by a literal name, not through this
	 * method.
	 */
	public static String prefsName()
	{
        return "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.";	    
	}
	
	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue is
	 * empty) and can be reached by the static accessors; it is replaced in
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent reassigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset, so every later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
		
	public Audioplayer_1610590289_d82a84044c_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super(Audioplayer_1610590289_d82a84044c_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, so the broadcast helpers must not run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is the writer and is left alone; otherwise a running or pending
		// load is marked cancelled, and the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;	
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
            	// LOADING is stored before the read so that isLoadingOrExpanding returns true
            	// while it runs.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A max age of zero or less turns off the staleness test in loadPlaylist;
            	// createLoadIntent passes 0.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	// A null or empty name fails at once with ERROR_LOADING, and the error broadcast
            	// omits a null filename.
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// Checked after the read because a cancel can arrive while it blocks; even a
            	// loaded playlist is then dropped as CANCELLED_LOADING, although loadPlaylist may
            	// already have told AudioService. A cancelled expander left over from an earlier
            	// expansion also counts.
            	if (cancelled == true || (loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled()))            						
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}	
            	else
            	{
            		// A null result covers stale, missing and failed reads, and the not-loaded
            		// broadcast carries the status that loadPlaylist set.
            		if (playlist != null)
                		broadcastPlaylistLoaded(playlist, filename);                		
                	else
                		broadcastPlaylistNotLoaded(filename); 
            	}            	       
                
            } 
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);	
            	
            	// Read once, so the whole expansion works on one playlist even if the static field
            	// is replaced meanwhile.
            	Playlist origPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	String origPlaylistId = (origPlaylist != null) ? origPlaylist.id : null;

            	if (origPlaylist != null)
            	{     	           		  	        	
	            	// A missing id defaults to 0, which is not a valid resource, so getStringArray
	            	// would throw Resources.NotFoundException.
	            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfter = false;
	            	
	            	// A null filename also passes this test, and savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	if (!"".equals(filename))
	            		saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	            			            				
	            	// A cancel that arrived earlier stops the work before any resources are read.
	            	if (cancelled)	            	
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, origPlaylist.id);
	            		return;
	            	}
	            	else if (origPlaylist != null)
	            	{
		            	Resources res = getResources();
		
		    	    	if (res != null)
		    	    	{	    	    			    	    			
		    	    		// The new expander takes the original's id and name, then copies its
		    	    		// cover, track image, shuffle and loop settings, and gets the four
		    	    		// arrays before it builds a new playlist.
		    	    		expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
		    	    		
		    	    		if (expander != null)
		    	    		{
		    	    			String[] files = res.getStringArray(filesId);
			    	    		String[] titles = res.getStringArray(titlesId);
			    	    		String[] descriptions = res.getStringArray(descriptionsId);
			    	    		String[] trackTypeStrings = res.getStringArray(trackTypesId);			    	    		
			    	    		expander.coverImageId = origPlaylist.coverImageId;
			    	    		expander.trackImageId = origPlaylist.trackImageId;
			    	    		expander.shuffled = origPlaylist.shuffled;
			    	    		expander.looped = origPlaylist.looped;
		    	    			
		    	    			playlist = expander.addTracks(files, titles, descriptions, 
		    	    					trackTypeStrings).build();
		    	    		}
		    	    	}
	            	}
	            	if ((expander != null && expander.isCancelled()))            						
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, origPlaylistId);
	            	}	
	            	else
	            	{
	            		if (playlist != null)
	            		{
	            			// AudioService gets the original playlist; the broadcast then makes
	            			// the expanded one current.
	            			setStatus(PlaylistStatus.EXPANDED);
	        				AudioService.onPlaylistExpanded(origPlaylist);
	        				
	        				// Update the current playlist
	        				if (playlist != null)
	        					broadcastPlaylistExpanded(playlist);
	        					        				
	            			// The save runs after the expanded broadcast, so listeners see
	            			// EXPANDED and then SAVED, or an error, for the same request.
	            			if (saveAfter)
	            				savePlaylist(playlist, filename);
	            		}
	            		else            			
	            		{
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			broadcastError(null, origPlaylistId);
	            		}
	            	}           		            		
            	}
            	else
            	{
            		// With no current playlist, the error carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } 
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);	
            	// Saves whatever is current at this moment; a null playlist or a missing filename
            	// ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
             }
            else if (ACTION_CANCEL.equals(action))
            {
            	// All the work is done in onStartCommand
            }          
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs before the intent is queued, so a cancel takes effect while a long read or
			// expansion still holds the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Tell running work to stop
		    	if (loader != null)
		    		loader.state = Playlist.PlaylistStorage.State.CANCELLED;
		    	if (expander != null)
		    		expander.cancel();
		    	// Stops the service at once; onDestroy then cancels any work that is still running
		    	// or pending.
		    	stopSelf();
			}
		}
		// The superclass queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
    
    private void savePlaylist(Playlist playlist, String filename)
    {    	    
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);
	    	// The loader field now holds the writer, so a later cancel from onStartCommand still
	    	// marks it cancelled.
	    	loader = new Playlist.PlaylistStorage(playlist);
	    	
	    	if (loader != null)
	    	{
	    		try
	    		{
	    			// Only an IOException is caught; success stores SAVED and then broadcasts.
	    			loader.write(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
	    		}
	    		catch (IOException ex)
	    		{
	    			ex.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
	    		}
	    	}		
    	}
    }
	    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
    	
    	if (loader != null)
    	{
    		// Holds the start time of the read and then becomes the file's age.
    		long ageMillisecs = 0;
    		try
    		{
    			ageMillisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && 
						!loader.isFailed())
				{						
					// For example, a read started at 10,000,000 ms on a file last modified at
					// 9,000,000 gives an age of 1,000,000 ms, which is fresh against the
					// 86,400,000 default. A negative age, from a timestamp in the future, also
					// counts as stale when the check is on.
					ageMillisecs = ageMillisecs - loader.lastModified;
					if (maxAgeMillisecs > 0 && 
							(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}			
					else
					{
						// Only a fresh playlist is built and passed to AudioService; a stale one
						// leaves the result null.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				       	AudioService.onPlaylistLoaded(playlist);
					}				
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException because it is a subclass, and reported as NOT_FOUND
				// instead.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}    			
    	}
    	return playlist;
    } 
    
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
    	if (playlist != null)
    	{
	    	Intent broadcastIntent = new Intent();  
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);  
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The playlist becomes shared only when it is broadcast, so a load that was cancelled
	        // does not replace the current one.
	        currentPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(broadcastIntent); 
    	}
    }
    
    private void broadcastPlaylistNotLoaded(String filename)
    {
    	Intent broadcastIntent = new Intent();  
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
    	if (playlist != null)
    	{
	    	Intent broadcastIntent = new Intent();  
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(broadcastIntent); 
    	}
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent broadcastIntent = new Intent();  
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent); 
    }
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();  
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);  
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent); 
    }   
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
    			context, Audioplayer_1610590289_d82a84044c_PlaylistManager.class);    			
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness test, so a readable file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager", 
				Context.MODE_PRIVATE);    	
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
        			PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    private void saveStatus(String propName, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences("com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor propsEditor = prefs.edit();
			
			if (propsEditor != null)
			{
				propsEditor.putString(propName, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				propsEditor.commit();									
			}
		}
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;    	
    	// The field and the stored value are updated together, so replies and the static helpers
    	// agree.
    	saveStatus("STATUS", status);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// The stored status outlives the service, so these report the last recorded state, not
    	// whether a service is running.
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
}
