/*
 * Shows a single learning item. onCreate decodes the item and its position from the fragment
 * arguments. onCreateView fills the title, the link-stripped HTML description, the source host and
 * the position label, and onActivityCreated starts loading the large image, whose loader callbacks
 * switch the progress and "no image" views. For non-image items, tapping the link plays a split
 * animation and then opens the item's view intent. A window-focus listener on the hosting activity
 * runs the reverse join animation when the user returns. Share content is filled by ShareManager
 * through the base class hook.
 */
package com.dalvivo.ui;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.ShareManager;
import com.dalvivo.util.Util;

public class LearningFragment extends DalvivoFragment implements ImageLoader.ImageLoaderListener {
  private static final String TAG = "LearningFragment";
  private Learning mLearning;
  private ImageView mImageView;
  private TextView mTitleView;
  private TextView mSourceView;
  private TextView positionView;
  private int positionCount;
  private int positionNumber;
  private TextView tocPositionView;
  private WebView mDescriptionView;
  private View mDescriptionContainer;
  private TextView mViewOriginalLink;
  private ImageLoader mImageLoader;
  /**
   * True from animateSplit until animateJoin, so a focus change with no split in effect does not
   * start the join animation.
   */
  private boolean mIsSplit;
  private View mProgress;
  private ProgressBar mImageProgress;
  private TextView mNoImageText;
  private int mTitleTop;
  /**
   * Header translationY saved before the split, so animateJoin returns the header to exactly this
   * offset rather than to zero.
   */
  private float mLastHeaderTrans;
  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The placeholder drawable is shown in an image view until its real image has loaded.
    mImageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
    
    // Read the learning and its position passed in the arguments
    if (getArguments() != null) {
      // onCreateView reads mLearning without a null check, so the fragment has to be created with
      // these arguments. The two ints default to 0 when absent.
      mLearning = Model.fromJson(getArguments().getString("com.dalvivo.Learning"), Learning.class);
      positionNumber = getArguments().getInt("com.dalvivo.LearningPosition");
      positionCount = getArguments().getInt("com.dalvivo.LearningCount");
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater anInflater, ViewGroup aContainer, Bundle savedInstanceState) {
    DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_VIEWED, mLearning.getId(), 1L);
    View root = anInflater.inflate(R.layout.fragment_learning, null);
    
    mImageView = (ImageView) root.findViewById(R.id.image_view);
    mTitleView = (TextView) root.findViewById(R.id.title);
    mDescriptionView = (WebView) root.findViewById(R.id.description);
    mDescriptionContainer = (View) root.findViewById(R.id.listenable_scroll_view);
    mSourceView = (TextView) root.findViewById(R.id.text_view_source);
    positionView = (TextView) root.findViewById(R.id.text_view_position);
    mViewOriginalLink = (TextView) root.findViewById(R.id.button_view);
    tocPositionView = (TextView) root.findViewById(R.id.toc_icon);
    
    // The title is HTML, so it is converted to styled text rather than shown raw.
    mTitleView.setText(Util.fromHtml(mLearning.title));
    
    mProgress = root.findViewById(R.id.progress);
    mImageProgress = (ProgressBar) root.findViewById(R.id.circle_progress_bar);
    mNoImageText = (TextView) root.findViewById(R.id.image_not_available_text);
    
    // Setup description text
    Dalvivo dalvivo = Dalvivo.getInstance();
    dalvivo.getDefaultStyle();
      
    String description = this.mLearning.description;
    // A null description leaves the WebView blank. The charset is given in the MIME type because
    // the encoding argument is null.
    if(description != null){
      description = Util.removeLinksFromHtml(description);
      mDescriptionView.loadData(description, "text/html; charset=UTF-8", null);
    }
  
    String urlString = this.mLearning.getContentUrl();
    if (urlString != null) {
      // Only the authority of the content URL, its host plus any port, is shown as the source. A
      // URL with no authority sets a null text.
      Uri uri = Uri.parse(urlString);
      String authority = uri.getAuthority();
      mSourceView.setText(authority);
    }
    
    this.positionView.setText(this.getString(R.string.label_learning_position, this.positionNumber, this.positionCount));
    
    // Image items get no label or listeners on the link view, yet onDestroy still clears the
    // listeners on it.
    if (!this.mLearning.isImage()) {
      if (this.mLearning.isVideo()) {
        mViewOriginalLink.setText(R.string.button_watch_video);
      }
      else {
        mViewOriginalLink.setText(R.string.button_view_original);
      }
    
      mViewOriginalLink.setOnTouchListener(new DalvivoOnTouchListener());
    
      mViewOriginalLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_VIEWED_ORIGINAL, mLearning.getId(), 1L);
          animateSplit();
        }
      });
    }
    
    tocPositionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LearningFragment.this.getActivity().onBackPressed();
      }
    });
    
    return root;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    this.mImageLoader.setImageLoaderListener(this);
    // The listener is registered before the request, so success and failure for this URL are
    // reported to this fragment.
    this.mImageLoader.get(mLearning.largeImageUrl(), mImageView);
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    this.mImageLoader = null;
    tocPositionView.setOnClickListener(null);
    mViewOriginalLink.setOnTouchListener(null);
    mViewOriginalLink.setOnClickListener(null);
  }
  
  @Override
  protected void updateShareIntentContent(Intent anIntent) {
    // Delegate composing the share content to ShareManager
    ShareManager aShareManager = new ShareManager(anIntent, mLearning, mImageLoader);
    aShareManager.produceContent();
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
  
  /**
   * Begin an animation where the content of this Fragment moves up, and the
   * description content moves below it.
   */
  private void animateSplit() {
    mIsSplit = true;
    
    // animateSplit can only run from the click handler while the fragment's view exists, since
    // getView is not null-checked.
    final View header = this.getView().findViewById(R.id.learning_content);
    mLastHeaderTrans = header.getTranslationY();
    
    // Move image up
    int headerPx = (int) (header.getHeight() * 1.25f);
    
    // The description is moved down at least far enough to leave the fragment view. For example, a
    // view 1000px tall with the container top at 600 and a container height of 300 gives max(400,
    // 300) = 400.
    int textPx = Math.max(getView().getHeight() - mDescriptionContainer.getTop(),
                          mDescriptionContainer.getHeight());
    
    // Enlarges the header 1.5 times and moves it up by 1.25 times its height. A 400px header moves
    // up 500px.
    header.animate().scaleX(1.5f).scaleY(1.5f).translationY(-headerPx);
    
    mDescriptionContainer.animate().scaleX(1.5f).scaleY(1.5f).translationY(textPx).setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        
      }
      
      @Override
      public void onAnimationEnd(Animator animation) {
        // The animation can end after the fragment has been detached, and then no activity is
        // launched.
        if (getActivity() != null) {
          // A ViewPropertyAnimator keeps its listener for later animations, so without this the
          // join animation would launch the view intent again when it ends.
          mDescriptionContainer.animate().setListener(null);
          Intent intent = mLearning.getViewIntent(getActivity(), true);
          LearningFragment.this.startActivity(intent);
          // Turns off the window transition so the split animation is the only visible motion.
          getActivity().overridePendingTransition(0, 0);
        }
      }
      
      @Override
      public void onAnimationCancel(Animator animation) {
        
      }
      
      @Override
      public void onAnimationRepeat(Animator animation) {
        
      }
    });
    
    // The cast requires the host to be a BoardActivity, otherwise it throws.
    BoardActivity anActivity = (BoardActivity) getActivity();
    if (anActivity != null) {
      // When the launched activity closes and this window regains focus, the split is reversed.
      anActivity.setWindowFocusListener(new BoardActivity.WindowFocusListener() {
        @Override
        public void onFocus() {
          Log.v(TAG, "onFocus:" + mIsSplit);
          if (mIsSplit) {
            LearningFragment.this.animateJoin();
          }
        }
      });
    }
    
  }
  
  private void animateJoin() {
    mIsSplit = false;
    View content = this.getView().findViewById(R.id.learning_content);
    // Scale goes back to 1 and translation to the value saved in animateSplit, while the
    // description returns to its resting position at 0.
    content.animate().scaleX(1.0f).scaleY(1.0f).translationY(mLastHeaderTrans);
    mDescriptionContainer.animate().scaleX(1.0f).scaleY(1.0f).translationY(0);
  }
  
  @Override
  public void onLoaderStart(String url) {
    
  }
  
  @Override
  public void onLoaderSuccess(String url) {
    // The same loader is handed to ShareManager, so callbacks are filtered to the large image URL
    // before the views are touched.
    if(url.equals(mLearning.largeImageUrl())){
      // On success the whole progress view is hidden. On failure only the spinner is hidden and
      // the unavailable text is shown in its place.
      mProgress.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void onLoaderFailed(String url) {
    if(url.equals(mLearning.largeImageUrl())){
      mImageProgress.setVisibility(View.GONE);
      mNoImageText.setVisibility(View.VISIBLE);
    }
  }
}
