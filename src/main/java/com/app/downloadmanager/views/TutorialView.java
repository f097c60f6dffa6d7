/*
 * Runs a four-step quick tour inside a LinearLayout. init(index) clears the layout, inflates that
 * step's layout, wires its buttons and reports the step to analytics. On steps 1 to 3 the bubble
 * container is kept in moveView and slid in. A next click slides it out and, when that animation
 * ends, calls init again with the incremented currentIndex. On step 3 the start button slides the
 * bubble out and then calls tutorialFinish, and a click on step 0 calls quickTour, so
 * setTutorialCallbacks must be called before the user clicks.
 */
package com.app.downloadmanager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.app.downloadmanager.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class TutorialView extends LinearLayout {

	/**
	 * Step now shown, 0 to 3; both ways of advancing pre-increment it before passing it to init.
	 */
	private int currentIndex;
	/**
	 * Bubble container of the current step, slid in and out; init for step 0 does not assign it,
	 * so on a fresh view it is null there and the first click moves straight to step 1 without
	 * animation.
	 */
	private View moveView;
	private TutorialCallbacks tutorialCallbacks;

	/**
	 * Both constructors show step 0 at once, so the step-0 screen view is reported as soon as the
	 * view is built.
	 */
	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(0);
	}

	public TutorialView(Context context) {
		super(context);
		init(0);
	}

	/**
	 * Removing all children first keeps only one step layout attached; an index outside 0 to 3
	 * leaves the layout empty, because view stays null and nothing is added.
	 */
	public void init(int index) {
		currentIndex = index;
		this.removeAllViews();
		View view = null;
		switch (index) {
		case 0:
			// Inflated with attachToRoot false so the view is added once, at the end, after its
			// listeners are wired.
			view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_0, this, false);
			view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
			EasyTracker.getTracker().sendView("Quick Tour 0");
			break;
		case 1:
			// Steps 1 to 3 each send a custom event whose st2 value names the step; step 0 only
			// records a screen view.
			Map<String, String> paramList = new HashMap<String, String>();
			paramList.put("st1", "Tutorial");
			paramList.put("st2", "Step1");
			Kontagent.customEvent("SeeStep1", paramList);
			view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_1, this, false);
			view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
			view.findViewById(R.id.buttonContainer).setOnClickListener(nextOnClickListener);
			moveView = view.findViewById(R.id.bubleContainer);
			animateIn(moveView);
			EasyTracker.getTracker().sendView("Quick Tour 1");
			break;
		case 2:
			paramList = new HashMap<String, String>();
			paramList.put("st1", "Tutorial");
			paramList.put("st2", "Step2");
			Kontagent.customEvent("SeeStep2", paramList);
			view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_2, this, false);
			view.findViewById(R.id.button1).setOnClickListener(nextOnClickListener);
			view.findViewById(R.id.buttonContainer).setOnClickListener(nextOnClickListener);
			moveView = view.findViewById(R.id.bubleContainer);
			animateIn(moveView);
			EasyTracker.getTracker().sendView("Quick Tour 2");
			break;
		case 3:
			paramList = new HashMap<String, String>();
			paramList.put("st1", "Tutorial");
			paramList.put("st2", "Step3");
			Kontagent.customEvent("SeeStep3", paramList);
			view = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_3, this, false);
			// The last step wires the start listener instead of next, so its click ends the tour
			// rather than advancing.
			view.findViewById(R.id.button1).setOnClickListener(startOnClickListener);
			view.findViewById(R.id.buttonContainer).setOnClickListener(startOnClickListener);
			moveView = view.findViewById(R.id.bubleContainer);
			animateIn(moveView);
			EasyTracker.getTracker().sendView("Quick Tour 3");
			break;
		}
		if (view != null) this.addView(view);
	}

	/**
	 * Plays slide_in on the given view; its listener does nothing, so no state changes when the
	 * animation ends.
	 */
	private void animateIn(View view) { // animation for slide in view
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		view.startAnimation(animation);
	}

	/**
	 * Plays slide_out and advances only when the animation ends, so the next layout replaces the
	 * old one after it has left the screen.
	 */
	private void animateOut(View view) { // animation for slide out view
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				init(++currentIndex);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Same slide_out animation as animateOut, but its end handler hands control to the callbacks
	 * instead of inflating another step.
	 */
	private void lastAnimation(View view) { // last animation called when user click on start
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart (Animation animation) {}

			@Override
			public void onAnimationRepeat (Animation animation) {}

			@Override
			public void onAnimationEnd (Animation animation) {
				tutorialCallbacks.tutorialFinish();
			}
		});
		view.startAnimation(animation);
	}

	private final OnClickListener startOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// moveView here is the step-3 bubble, stored when init(3) ran.
			lastAnimation(moveView);
			EasyTracker.getTracker().sendEvent("quick_tour", "start_button_clicked", "start_button_clicked", 0l);
		}
	};

	private final OnClickListener nextOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Map<String, String> paramList = new HashMap<String, String>();
			// The step-0 click is reported as the quick-tour button and also calls quickTour;
			// later steps send ClickNext plus the step number, e.g. ClickNext2 from step 2.
			if (currentIndex == 0) {
				paramList.put("st1", "Tutorial");
				paramList.put("st2", "start");
				Kontagent.customEvent("QuickTourButtonClick", paramList);
				tutorialCallbacks.quickTour();
				EasyTracker.getTracker().sendEvent("quick_tour", "quick_tour_button_clicked", "quick_tour_button_clicked", 0l);
			} else {
				paramList.put("st1", "Tutorial");
				paramList.put("st2", "steps");
				Kontagent.customEvent("ClickNext" + currentIndex, paramList);
				EasyTracker.getTracker().sendEvent("quick_tour", "next_button_clicked", "next_button_clicked", 0l);
			}
			// With a bubble to animate, advancing waits for the slide-out to end; without one, the
			// next step is shown at once.
			if (moveView != null) animateOut(moveView);
			else init(++currentIndex);
		}
	};

	public TutorialCallbacks getTutorialCallbacks() {
		return tutorialCallbacks;
	}

	public void setTutorialCallbacks(TutorialCallbacks tutorialCallbacks) {
		this.tutorialCallbacks = tutorialCallbacks;
	}

	/**
	 * The host implements this: quickTour fires on the step-0 click, tutorialFinish after the
	 * start button's closing animation.
	 */
	public static interface TutorialCallbacks {

		public void quickTour();

		public void tutorialFinish();
	}
}
