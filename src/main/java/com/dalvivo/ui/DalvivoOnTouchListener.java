/*
 * Gives pressed-state feedback while a view is touched. Buttons and text views get a dimmed text
 * color on down that is restored on up or cancel, and circular image views get a lower alpha. Any
 * other view gets a tinted background that is later restored, either to the color passed at
 * construction or to white. onTouch always returns false, so the event still reaches the view's
 * own click handling.
 */
package com.dalvivo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DalvivoOnTouchListener implements View.OnTouchListener {
  
  /**
   * With this false, addOverlay and removeOverlay always take the background-color path, and the
   * ViewOverlay branch is never reached.
   */
  private static boolean USE_VIEW_OVERLAY = false;
  /**
   * -999 marks that no default color was given, in which case removeDarkBackground restores white.
   */
  private int mDefaultBackgroundColor = -999;
  
  public DalvivoOnTouchListener(){
    
  }
  
  public DalvivoOnTouchListener(int aDefaultBackgroundColor){
    mDefaultBackgroundColor = aDefaultBackgroundColor;
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent motionEvent) {
    int action = motionEvent.getAction();
    
    // Button is itself a TextView, so it has to be tested first or buttons would fall into the
    // blue TextView branch.
    if (v instanceof Button) {
      Button aButton = (Button) v;
      
      if (action == MotionEvent.ACTION_DOWN) {
        aButton.setTextColor(Color.parseColor("#80FFFFFF"));
        v.invalidate();
      }
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        aButton.setTextColor(Color.parseColor("#FFFFFFFF"));
        v.setAlpha(1.0f);
        v.invalidate();
      }
    } 
    else if (v instanceof TextView) {
      TextView aTextView = (TextView) v;
      
      if (action == MotionEvent.ACTION_DOWN) {
        aTextView.setTextColor(Color.parseColor("#8000AAEE"));
        v.invalidate();
      }
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        aTextView.setTextColor(Color.parseColor("#FF00AAEE"));
        v.setAlpha(1.0f);
        v.invalidate();
      }
    }
    else if (v instanceof CircularImageView) {
      CircularImageView circularImageView = (CircularImageView) v;

      if (action == MotionEvent.ACTION_DOWN) {
        circularImageView.setAlpha(0.70f);
      }
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        circularImageView.setAlpha(1.0f);
      }
    }
    else if (action == MotionEvent.ACTION_DOWN) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
        addOverlay(v);
      }
      else {
        addDarkBackground(v);
      }
    }
    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
        removeOverlay(v);
      }
      else {
        removeDarkBackground(v);
      }
    }
    // Not consuming the event lets the view go on to perform its click and long-click handling.
    return false;
  }
  
  private void addDarkBackground(View view){
    view.setBackgroundColor(Color.parseColor("#80aa88aa"));
  }
  
  private void removeDarkBackground(View view){
    // Puts back the color given to the second constructor, so a view that was not white gets its
    // own background again after the press.
    if( this.mDefaultBackgroundColor != -999 ){
      view.setBackgroundColor(this.mDefaultBackgroundColor);
    } else {
      view.setBackgroundColor(Color.parseColor("#ffffffff"));
    }
  }
  
  @SuppressLint("NewApi")
  @TargetApi(18)
  private void addOverlay(View view) {
    if (!USE_VIEW_OVERLAY) {
      addDarkBackground(view);
    } else {
      // Set Dark overlay on touched element
      ColorDrawable background = (ColorDrawable) view.getBackground().getConstantState().newDrawable();
      background.setBounds(view.getBackground().getBounds());
      background.setColor(Color.DKGRAY);
      background.setAlpha(122);
      // Overlay drawables are drawn above the view's content, and removeOverlay clears all of them
      // at once.
      view.getOverlay().add(background);
    }
  }
  
  @SuppressLint("NewApi")
  @TargetApi(18)
  private void removeOverlay(View view) {
    if (!USE_VIEW_OVERLAY) {
      removeDarkBackground(view);
    } else {
      view.getOverlay().clear();
    }
  }
}
