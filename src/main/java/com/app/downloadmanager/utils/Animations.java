/*
 * Static helpers for view animations: swapping an ImageView's drawable with a shrink-then-grow
 * scale, fading a view in or out, and sliding it in from or out to its top or bottom edge. The
 * swap runs in two phases: the public setDrawable starts a scale-down, and its end listener calls
 * the private setDrawable, which installs the new drawable and scales back up. Each fade and slide
 * helper builds one animation, adds the caller's listener and start offset, attaches it to the
 * view and starts it.
 */
package com.app.downloadmanager.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class Animations {

	  /**
	   * setDrawable has branches only for SCALE and NOANIM, so any other value, FADE included,
	   * leaves the view unchanged.
	   */
	  public static final int FADE    = 1;
	  public static final int SCALE   = 2;
      public static final int NOANIM  = 0;
	 
	  public static final String TAG = Animations.class.getSimpleName();
	  
	public static void setDrawable(final ImageView imageView,final Drawable newDrawable, int style,final int duration) {
		
		// This is a reference comparison, so passing the drawable already shown does nothing and
		// does not restart the animation.
		if(imageView.getDrawable() != newDrawable) {
		
			switch (style)
			{
			case SCALE:
				// Shrinks the image to nothing about its centre; the listener below runs the
				// second phase only after this ends.
				Animation anim = drawableScaleDown(duration);
				imageView.setAnimation(anim);
				anim.setAnimationListener(new AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						// The view is hidden during the swap so the old image does not flash back
						// at full size before the scale-up begins.
						imageView.setVisibility(View.INVISIBLE);
						Animations.setDrawable(imageView, newDrawable, duration);
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationStart(Animation animation)
					{
					}
				});
				break;
			// TODO Add other animation styles here
			case NOANIM:
				imageView.setImageDrawable(newDrawable);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The second phase of the SCALE swap grows the view from zero to full size about its centre,
	 * over the same duration as the shrink.
	 */
	private static void setDrawable(final ImageView imageView,Drawable drawable,final int duration)
	{
		imageView.setImageDrawable(drawable);
		imageView.setVisibility(ImageView.VISIBLE);
		
		Animation anim = drawableScaleUp(duration);
		imageView.setAnimation(anim);
	}
	
	
	public static void drawableFadeIn(View view,AnimationListener listener,int duration,long delay)
	{
		  AnimationSet set = new AnimationSet(false);
		  Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		  fadeIn.setDuration(duration);
		  set.addAnimation(fadeIn);
		  fadeIn.setAnimationListener(listener);
		  // The offset delays the fade by delay ms, so animations can be queued. For example, one
		  // view fades out with delay 0 and duration 300, and another fades in with delay 300.
		  fadeIn.setStartOffset(delay);
		  view.setAnimation(fadeIn);
		  fadeIn.start();
	}

	public static void drawableFadeOut(View view,AnimationListener listener,int duration,long delay)
	{
		  AnimationSet set = new AnimationSet(false);
		  Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		  fadeOut.setDuration(duration);
		  set.addAnimation(fadeOut);
		  fadeOut.setAnimationListener(listener);
		  fadeOut.setStartOffset(delay);
		  view.setAnimation(fadeOut);
		  fadeOut.start();
	}

	private static Animation drawableScaleDown(int duration) {
		// Pivot values of 0.5 relative to the view place the scale origin at its centre, so the
		// image collapses inward.
		ScaleAnimation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleDown.setDuration(duration);
		return scaleDown;
	}

	private static Animation drawableScaleUp(int duration) {
		ScaleAnimation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleUp.setDuration(duration);
		return scaleUp;
	}

	public static void slideInFromBottom(ViewGroup viewGroup,AnimationListener listener,int duration) 
	{
		slideInFromBottom(viewGroup, listener, duration, 0);
	}
	
	public static void slideInFromBottom(ViewGroup viewGroup,AnimationListener listener,int duration,long delay) 
	{
		 AnimationSet set = new AnimationSet(false);
		 
		 // Offsets are fractions of the view's own size, and Y runs from 1.0 to 0. A view 200 px
		 // tall therefore starts 200 px below its place and slides up into it.
		 Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		 Animation.RELATIVE_TO_SELF, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f);
		 slideIn.setDuration(duration);
		 set.addAnimation(slideIn);
		 
		 slideIn.setAnimationListener(listener);
		 
		 slideIn.setStartOffset(delay);//Needed for sequence
		 viewGroup.setAnimation(slideIn);
		 slideIn.start();
	}
	public static void slideInFromTop(View view,AnimationListener listener,int duration) 
	{
		slideInFromTop(view, listener, duration, 0);
	}
	
	public static void slideInFromTop(View view,AnimationListener listener,int duration,long delay) 
	{
		 AnimationSet set = new AnimationSet(false);
		 
		 // Y starts at -1.0, one own height above the final position.
		 Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		 Animation.RELATIVE_TO_SELF, -1.0f,  Animation.RELATIVE_TO_SELF, 0.0f);
		 slideIn.setDuration(duration);
		 set.addAnimation(slideIn);
		 
		 slideIn.setAnimationListener(listener);
		 
		 slideIn.setStartOffset(delay);//Needed for sequence
		 view.setAnimation(slideIn);
		 slideIn.start();
	}
	
	public static void slideOutToBottom(View view,AnimationListener listener,int duration) 
	{
		// This short form passes a 1 ms start offset, while the other short forms pass 0.
		slideOutToBottom(view,listener,duration, 1);
	}
	
	public static void slideOutToBottom(View view,AnimationListener listener,int duration,long delay) 
	{
		 AnimationSet set = new AnimationSet(false);
		 
		 // Y moves from 0 to 1 own height, ending just below the view's original place.
		 Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, 
				 Animation.RELATIVE_TO_SELF,1);
		 slideOut.setDuration(duration);
		 set.addAnimation(slideOut);
		 
		 slideOut.setAnimationListener(listener);
		 
		 slideOut.setStartOffset(delay);//Needed for sequence
		 view.setAnimation(slideOut);
		 slideOut.start();
	}
	
	public static void slideOutToTop(View view,AnimationListener listener,int duration) 
	{
		slideOutToTop(view,listener,duration, 0);
	}
	
	public static void slideOutToTop(View view,AnimationListener listener,int duration,long delay) 
	{
		 AnimationSet set = new AnimationSet(false);
		 
		 Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, -1);
		 slideOut.setDuration(duration);
		 set.addAnimation(slideOut);
		 
		 slideOut.setAnimationListener(listener);
		 
		 slideOut.setStartOffset(delay);//Needed for sequence
		 view.setAnimation(slideOut);
		 slideOut.start();
	}
}
