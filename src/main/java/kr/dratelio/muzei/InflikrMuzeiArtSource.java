/*
 * Supplies Muzei wallpaper artwork from the app's photo cache. onTryUpdate schedules the next
 * update, can stop when off Wi-Fi, takes a random cached photo for the stored category (fetching a
 * photo list first if none is cached), rebuilds the command list and publishes the photo at a size
 * matched to the screen height. Static fields carry the current photo, its two action flags and
 * the shared command list from onTryUpdate to onCustomCommand, which runs save or favorite at most
 * once per photo and retitles the commands. onHandleIntent adds two custom intent actions,
 * reschedule and reload.
 */
package kr.dratelio.muzei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.google.android.apps.muzei.api.UserCommand;
import com.googlecode.lantevel.photos.Photo;

import java.util.LinkedList;

import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.load.FavoriteTask;
import kr.dratelio.load.PhotoListTask;

public class InflikrMuzeiArtSource extends RemoteMuzeiArtSource
{
    public InflikrMuzeiArtSource()
    {
        super("Inflikr");
    }

    private static final String TAG="InflikrMuzeiArtSource";

    private static Photo currentPhoto;
    /**
     * A true flag means the action is done or was never offered; onTryUpdate sets a flag to false
     * only when it adds the matching command, and onCustomCommand acts only on a false flag.
     */
    private static boolean savedToGallery=true,favoritedFlag=true;

    /**
     * The ids given here are what onCustomCommand compares the incoming command id against.
     */
    private static final UserCommand favoriteCommand=new UserCommand(300,"Add to favorites");
    private static final UserCommand saveCommand=new UserCommand(301,"Save to gallery");
    /**
     * The next-artwork command always sits first; onTryUpdate clears and refills the list for each
     * new photo.
     */
    private static final LinkedList<UserCommand> userCommands=new LinkedList<UserCommand>();

    /**
     * Intents with these two actions are handled in onHandleIntent; every other action goes to the
     * superclass.
     */
    private static final String COMMAND_RESCHEDULE="kr.dratelio.muzei.InflikrMuzeiArtSource.ACTION_RESCHEDULE";
    private static final String COMMAND_RELOAD="kr.dratelio.muzei.InflikrMuzeiArtSource.ACTION_RELOAD";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The list is static and kept until onTryUpdate rebuilds it, so only a first creation adds
        // the next-artwork command.
        if (userCommands.isEmpty())
            userCommands.add(new UserCommand(MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK));
        setUserCommands(userCommands);
        AppLogger.logDebug(TAG,"onCreate");
        ImageDownloader.start();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent==null)
        {
            super.onHandleIntent(intent);
            return;
        }
        String action=intent.getAction();
        if(COMMAND_RESCHEDULE.equals(action))
        {
            // The stored index is mapped to milliseconds through
            // InflikrMuzeiSettings.intervalMillis, and the next update is set to now plus that
            // interval without changing the current artwork.
            int intervalIndex=PreferenceManager.getDefaultSharedPreferences(this).getInt("muzei_interval",InflikrMuzeiSettings.defaultIntervalIndex);
            long interval=InflikrMuzeiSettings.intervalMillis.get(intervalIndex);
            scheduleUpdate(System.currentTimeMillis()+interval);
            AppLogger.logDebug(TAG,"Next update scheduled in "+ViewUtils.formatDuration(interval));
        }
        else if(COMMAND_RELOAD.equals(action))
        {
            try {
                // Reload runs an update at once with reason 0; a RetryException is only logged, so
                // no retry is scheduled from here.
                onTryUpdate(0);
            } catch (RetryException e) {
                AppLogger.logError(TAG,"Failed to reload",e);
            }
        }
        else
        {
            super.onHandleIntent(intent);
        }
    }

    @Override
    public void onDestroy()
    {
        AppLogger.logDebug(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onCustomCommand(int commandId)
    {
        AppLogger.logDebug(TAG,"onCustomCommand "+commandId+" for "+currentPhoto);
        // The else-if lets a single call run at most one action, and the null check keeps commands
        // inert when the last update found no photo.
        if(!favoritedFlag&&commandId==favoriteCommand.getId()&&currentPhoto!=null)
        {
            int action=FavoriteTask.toggleFavorite(this,currentPhoto);
            favoritedFlag=true;
            AppLogger.logDebug(TAG,"favorite "+action);
        }
        else if(!savedToGallery&&commandId==saveCommand.getId()&&currentPhoto!=null)
        {
            ImageDownloader.download(this,currentPhoto);
            savedToGallery=true;
        }

        // Titles are set after either branch and the list is sent again so Muzei shows the new
        // titles; flags that were never cleared only touch commands not in the list.
        if(savedToGallery)
        {
            saveCommand.setTitle("Saved to gallery !");
        }
        if(favoritedFlag)
        {
            favoriteCommand.setTitle("Added to favorites !");
        }
        setUserCommands(userCommands);
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {

        // Cleared first so that if no photo is found, later custom commands find currentPhoto null
        // and do nothing.
        currentPhoto=null;
        try
        {
            if (InflikrApp.getContext()==null) InflikrApp.setContext(this);
            InflikrApp.setBackgroundMode(true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The category is "source:user:tags:type", where the literal text "null" marks an
            // absent part.
            String category = prefs.getString("muzei_category", "s_explore:null:null:null");//"source:user:tags:type"
            // update interval
            int intervalIndex=prefs.getInt("muzei_interval",InflikrMuzeiSettings.defaultIntervalIndex);
            long interval=InflikrMuzeiSettings.intervalMillis.get(intervalIndex);
            // Scheduling comes before the Wi-Fi check and the fetch, so a later attempt is queued
            // even when this one stops early or fails.
            scheduleUpdate(System.currentTimeMillis()+interval);
            AppLogger.logDebug(TAG,"Next update scheduled in "+ViewUtils.formatDuration(interval));
            // wifi only
            if(prefs.getBoolean("muzei_wifi",true)&&InflikrApp.isNotOnWifi())
            {
                AppLogger.logDebug(TAG,"Update aborted, no WIFI");
                return;
            }

            AppLogger.logDebug(TAG,"onTryUpdate for " + category + " " + reason + " for "+InflikrApp.getUser());

            PhotoCache cache=PhotoCache.getInstance();
            if (cache != null)
            {
                try
                {

                    // When the cache has nothing for the category, a photo list is fetched and
                    // flushAndWait runs before the second lookup so that it can see the fetched
                    // photos.
                    Photo nextPhoto=cache.getRandomPhoto(category);
                    if(nextPhoto==null)
                    {
                        PhotoListTask photoListTask=new PhotoListTask(this);
                        // With the default "s_explore:null:null:null" this gives source
                        // "s_explore" and null user, tags and type; a category with fewer than
                        // four parts throws, and the catch below reports it.
                        String[] parts=category.split(":");
                        String source=parts[0];
                        String user=parts[1];
                        String tags=parts[2];
                        String type=parts[3];

                        if("null".equals(user))
                        {
                            user=null;
                        }
                        if("null".equals(tags))
                        {
                            tags=null;
                        }
                        if("null".equals(type))
                        {
                            type=null;
                        }
                        photoListTask.fetchPhotos(source,user,tags,type);
                        cache.flushAndWait();
                        nextPhoto=cache.getRandomPhoto(category);
                    }
                    if(nextPhoto!=null)
                    {
                        // Flags and titles go back to their resting state and the list keeps only
                        // next-artwork; the checks below add just the commands this photo allows.
                        savedToGallery=true;
                        favoritedFlag=true;
                        currentPhoto=nextPhoto;
                        userCommands.clear();
                        userCommands.add(new UserCommand(MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK));
                        saveCommand.setTitle("Save to gallery");
                        favoriteCommand.setTitle("Add to favorites");

                        Photo photo=currentPhoto;
                        AppLogger.logDebug(TAG,"setPhoto for "+photo.getId()+" "+photo.getOwner()+", current user is "+InflikrApp.getUser());

                        if(photo.canDownload())
                        {
                            // Saving is offered only for photos whose canDownload is true.
                            savedToGallery=false;
                            userCommands.add(saveCommand);
                        }
                        // The owner is compared by id, so the user's own photo is never offered.
                        if(InflikrApp.getUser()!=null&&(photo.getOwner()==null||!InflikrApp.getUser().getId().equals(photo.getOwner().getId()))&&!photo.isFavorite())
                        {
                            favoritedFlag=false;
                            userCommands.add(favoriteCommand);
                        }
                        setUserCommands(userCommands);

                        // Sizes are stepped in enum order from Small until one reports a height at
                        // least the screen height in pixels, or Large3 is reached, which ends the
                        // loop even on very tall screens.
                        ImageSize better=ImageSize.Small;
                        int screenHeight =getScreenHeight(this);

                        // pick the smallest size at least as tall as the screen, up to Large3
                        while(!((better.height()>=screenHeight)||(better==ImageSize.Large3)))
                        {
                            better=ImageSize.values()[better.ordinal()+1];
                        }

                        // The URL of the chosen size and lower quality, resolved by
                        // ImageDownloader, becomes the artwork image.
                        ImageRequest2 requestBest=ImageRequest2.forPhoto(photo,better,ImageQuality.Lower);
                        String uri= ImageDownloader.resolveOriginal(requestBest).getUrl();
                        AppLogger.logDebug(TAG,"Publish "+better+" -> "+uri);
                        // A missing owner is filled with the current user so that the byline and
                        // view link below can read a name and an id.
                        if(photo.getOwner()==null)
                        {
                            photo.setOwner(InflikrApp.getUser());
                        }
                        Context applicationContext=getApplicationContext();
                        // The usage event is queued only when the application object is an
                        // InflikrApplication.
                        if(applicationContext instanceof InflikrApplication)
                        {
                            ((InflikrApplication) applicationContext).queueAggregatedEvent("inflikr", "button", "muzei.artwork", 1L);
                        }
                        // The token is the photo id, and the view intent opens the photo's page
                        // built from the owner id and the photo id.
                        publishArtwork(new Artwork.Builder().title(photo.getTitle()).byline(photo.getOwner().getName()).imageUri(Uri.parse(uri)).token(photo.getId()).viewIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.flickr.com/photos/"+photo.getOwner().getId()+"/"+photo.getId()))).build());
                    }
                }
                catch(Exception e)
                {
                    InflikrApp.reportException(e);
                }
            }
            else
            {
                // A missing cache ends the update with only a log line; the next scheduled update
                // tries again.
                AppLogger.logDebug(TAG,"No datasource");
            }
        }catch(Throwable e){InflikrApp.reportException(e);}
    }

    /**
     * Returns the default display's height in pixels for its current orientation, as filled in by
     * Display.getSize.
     */
    public static int getScreenHeight(Context ctx) {

        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }
}
