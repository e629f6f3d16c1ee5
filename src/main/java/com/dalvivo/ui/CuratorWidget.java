/*
 * Fills a board header with its owner and collaborators and makes that header clickable. The
 * constructor looks up every child view once from a root view. attach then loads the avatars, sets
 * the curator label and installs a click listener and a touch listener. destroy removes both
 * listeners, and setTextColor recolours the two text views. Both click paths first restore the
 * curator avatar's look, then open either a collaborator list screen or the owner's profile.
 */
package com.dalvivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.model.Board;
import com.dalvivo.model.User;
import com.dalvivo.util.ImageLoader;

public class CuratorWidget {
  private View curatorList;
  private TextView curatedBy;
  private TextView curatorNameView;
  private CircularImageView curatorAvatarView;
  private View collaboratorContainer;
  private CircularImageView collaboratorAvatarView;
  private TextView collaboratorCountView;
  
  public CuratorWidget(View rootView) {
    curatorList = rootView.findViewById(R.id.curator_list);
    curatedBy = (TextView) rootView.findViewById(R.id.curated_by);
    curatorNameView = (TextView) rootView.findViewById(R.id.curator_name);
    collaboratorContainer = rootView.findViewById(R.id.collaborator);
    curatorAvatarView = (CircularImageView) rootView.findViewById(R.id.curator_avatar);
    collaboratorAvatarView = (CircularImageView) rootView.findViewById(R.id.collaborator_avatar);
    collaboratorCountView = (TextView) rootView.findViewById(R.id.collaborator_count);
  }
  
  /**
   * The collaborator count picks both the label and where a click leads. For owner "Ann" with one
   * collaborator "Bo", the label is "Ann & Bo" and Bo's avatar is loaded. With three
   * collaborators, the label is "Ann & 3 others", the board's colour bitmap stands in for an
   * avatar and the count view shows "+3".
   */
  public void attach(final Activity activity, final Board board, ImageLoader imageLoader) {
    View.OnClickListener clickListener;
    String curatorsName;
    imageLoader.get(board.user.imageUrl(), curatorAvatarView);
    int n = board.collaborators.size();
    if (n > 0) {
      // The container is made visible only here; with no collaborators attach leaves its
      // visibility as the layout set it.
      collaboratorContainer.setVisibility(View.VISIBLE);
      if (n == 1) {
        User collaboratingUser = board.collaborators.get(0);
        imageLoader.get(collaboratingUser.imageUrl(), collaboratorAvatarView);
        curatorsName = String.format("%s & %s", board.user.name, collaboratingUser.name);
      } else {
        collaboratorAvatarView.setImageBitmap(board.getColorBitmap());
        curatorsName = String.format("%s & %d others", board.user.name, n);
        collaboratorCountView.setText(String.format("+%d", n));
      }
      
      clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Clears any alpha or colour filter left on the curator avatar before the next screen
          // opens, then passes the board id so that screen can list all curators.
          resetCuratorAvatarView();
          Intent intent = new Intent(activity, CuratorListActivity.class);
          intent.putExtra("com.dalvivo.extra.BoardId", board.getId());
          activity.startActivity(intent);
        }
      };
    } else {
      clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          resetCuratorAvatarView();
          board.user.viewUser(activity);
        }
      };
      curatorsName = board.user.name;
    }
    
    curatorNameView.setText(curatorsName);
    curatorList.setOnClickListener(clickListener);
    curatorAvatarView.setOnTouchListener(new DalvivoOnTouchListener());
  }
  
  /**
   * Detaches the listeners, which hold the activity and board passed to attach; the text and
   * images already bound stay as they are.
   */
  public void destroy() {
    curatorList.setOnClickListener(null);
    curatorAvatarView.setOnTouchListener(null);
  }
  
  public void setTextColor(int color) {
    curatedBy.setTextColor(color);
    curatorNameView.setTextColor(color);
  }
  
  /**
   * invalidate forces a redraw so the restored alpha and cleared filter show at once.
   */
  private void resetCuratorAvatarView() {
    curatorAvatarView.setAlpha(1f);
    curatorAvatarView.clearColorFilter();
    curatorAvatarView.invalidate();
  }
}
