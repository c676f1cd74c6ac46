/*
 * Static helpers for UI code, sharing no state except the main-thread handler kept in
 * MainHandlerHolder. The bitmap helpers draw into new ARGB_8888 bitmaps and return them. The text
 * helpers build English phrases from durations, dates and user relations.
 */
package kr.dratelio.cache2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.googlecode.lantevel.people.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ViewUtils {

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, String> numberLabels=new HashMap<Integer, String>();
    
    private static final Object lock=new Object();
    public static float goldenRatio=1.618f;

    
    /**
     * The view must already be measured; it is drawn at full size, then scaled to a quarter per
     * side, e.g. 800x600 to 200x150, before the blur.
     */
    public static Bitmap captureBlurred(View view) {
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        b = Bitmap.createScaledBitmap(b,view.getMeasuredWidth() / 4,view.getMeasuredHeight() / 4, true);
        return ViewUtils.blur(b, view.getContext());
    }	
	
    /**
     * Blurs into a mutable copy with the RenderScript intrinsic at radius 12, freeing every
     * RenderScript object afterwards; returns null when the classes are missing or anything
     * throws, reporting all but the missing-class case.
     */
    public static Bitmap blur(Bitmap src, Context ctx) {
        long starttime=System.currentTimeMillis();
        AppLogger.logDebug("InflikrUtils","Streamview ("+src.getWidth()+"x"+src.getHeight()+") captured in "+(System.currentTimeMillis()-starttime));
        starttime=System.currentTimeMillis();
        Bitmap result=src.copy(src.getConfig(), true);
        try {
             RenderScript rs = RenderScript.create(ctx);
             Allocation input = Allocation.createFromBitmap(rs, src);
             Allocation output = Allocation.createFromBitmap(rs, result);
             ScriptIntrinsicBlur script =
             ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
             script.setRadius(12); 
             script.setInput(input);
             script.forEach(output);   
             output.copyTo(result);
             input.destroy();
             output.destroy();
             script.destroy();
             rs.destroy();
             AppLogger.logDebug("InflikrUtils","Streamview blurred in "+(System.currentTimeMillis()-starttime));
        }
        catch(NoClassDefFoundError ncdf) {
             result=null;
        }
        catch(Throwable t) {
           InflikrApp.reportException(t);
           result=null;
        }
        return result;
    }    
	    
	/**
	 * Family is checked before friend and contact, so a user with several flags gets the first
	 * match.
	 */
	public static int getRelationStringRes(User u) {
		if(u.isRevFamily())
			return R.string.userIsFamily;
		if(u.isRevFriend())
			return R.string.userIsFriend;
		if(u.isRevContact())
			return R.string.userIsContact;
		return R.string.userNotFollowing;
	}
	
	public static String formatDuration(long millis) {
		// Zero leading and trailing units are dropped, then each " 1 " between words collapses to
		// one space; a 1 at the very start is kept.
		return DurationFormatUtils.formatDurationWords(millis, true, true).replace(" 1 ", " ");
	}

	public static Handler getMainHandler() {
		return MainHandlerHolder.mainHandler;
	}
	
	/**
	 * Under 2 hours gives minutes, under 2 days hours, under 60 days days, under 720 days 30-day
	 * months, beyond that 365-day years, all rounded down; e.g. 3 days old gives "3 days ago". A
	 * date at least a minute ahead gives "recently".
	 */
	public static String timeAgo(Date dt, boolean html) {
		String res;
		Date now = new Date();
		if(now.getTime()-dt.getTime()<(2*60*60*1000))
		{
			long minutes=(now.getTime()-dt.getTime())/1000/60;
			if(minutes<0)
				return "recently";
			res=""+minutes+" minute"+(minutes>1?"s":"")+" ago";
		}
		else if(now.getTime()-dt.getTime()<(2*24*60*60*1000L))//within 2 days
		{
		   long hours=(now.getTime()-dt.getTime())/1000/60/60;
		   res=""+hours+" hour"+(hours>1?"s":"")+" ago";
		}
		else if(now.getTime()-dt.getTime()<(2*30*24*60*60*1000L)) { //within 2 months
			long days=(now.getTime()-dt.getTime())/1000/60/60/24;
			res=""+days+" day"+(days>1?"s":"")+" ago";		
		}
		else if(now.getTime()-dt.getTime()<(2*12*30*24*60*60*1000L)) { //within 2 years
			long months=(now.getTime()-dt.getTime())/1000/60/60/24/30;
			res=""+months+" month"+(months>1?"s":"")+" ago";				
		}
		else{
			long years=(now.getTime()-dt.getTime())/1000/60/60/24/365;
			res=years + " years ago";
		}
		// html swaps spaces for non-breaking HTML spaces so the text stays on one line.
		return html?res.replaceAll(" ", "&nbsp;"):res;
	}	
	
	/**
	 * Multiplies by the app's display density, e.g. 45 dp at density 2.0 is 90 px.
	 */
	public static float dpToPx(float dp) {
		return InflikrApp.getDensity() * dp;
	}	

	/**
	 * Scales to a 45 dp square, draws an opaque disc, then draws the bitmap with SRC_IN so only
	 * pixels inside the disc stay, and strokes a 0.5 dp dark gray ring around it.
	 */
	public static Bitmap makeCircular(Bitmap srcbm) {
		float cirSize = (int)dpToPx(45); 
		float borderSize = dpToPx(0.5f);
		srcbm=Bitmap.createScaledBitmap(srcbm, (int)cirSize, (int)cirSize, true);
		Bitmap output = Bitmap.createBitmap(srcbm.getWidth(), srcbm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		//config
		final Paint paint = new Paint();
		final Paint stroke = new Paint();
		stroke.setStrokeWidth(borderSize);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.DKGRAY);
		stroke.setAntiAlias(true);		
		final Rect rect = new Rect(0, 0, srcbm.getWidth(), srcbm.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(srcbm.getWidth() / 2, srcbm.getHeight() / 2, srcbm.getWidth() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(srcbm, rect, rect, paint);

		//hairline for circle
		canvas.drawCircle(srcbm.getWidth() / 2, srcbm.getHeight() / 2, srcbm.getWidth() / 2, stroke);
		return output;
	}
	
}
