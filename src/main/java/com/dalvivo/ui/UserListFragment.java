/*
 * Shows the users linked to a parent resource (followers, followed users or curators, chosen by
 * the ResourceName argument) and lets the signed-in user follow or unfollow each one from the row.
 * onActivityCreated reads the arguments, wires the list and starts loader 0. The base class builds
 * the request through onCreateRequest, and each load result is appended to the inner adapter
 * through swapList. A follow button click posts or deletes the "followed_users" association on the
 * current user, updates its followingIds on HTTP 200 and rebinds the rows. resourceName is shared
 * by the tracker labels, the empty-state text and the click handlers.
 */
package com.dalvivo.ui;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.Request;
import com.dalvivo.model.User;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;

import java.util.List;

public class UserListFragment
    extends ListViewFragment<User>
    implements AdapterView.OnItemClickListener {

  private static final String TAG = "UserListFragment";

  /**
   * Set from the fragment arguments in onActivityCreated; onStart and row clicks dereference
   * resourceName, so all three arguments must be present.
   */
  private String parentResourceId;
  private String parentResourceName;
  private String resourceName;

  /**
   * Created in onActivityCreated and set to null in onDestroy, so the list callbacks assume the
   * fragment is not yet destroyed.
   */
  private UserAdapter userAdapter;

  private ListView userList;
  private ImageLoader imageLoader;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = getArguments();
    parentResourceName = args.getString(
        "com.dalvivo.ParentResourceName");
    parentResourceId = args.getString(
        "com.dalvivo.ParentResourceId");
    resourceName = args.getString("com.dalvivo.ResourceName");

    userAdapter = new UserAdapter(getActivity());

    // resourceName selects the tracker label: "following_users" means followers, "followed_users"
    // means followings, and any other value counts as a curator list.
    if (resourceName.equals("following_users")) {
      DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_DISPLAY,
          DalvivoTracker.LABEL_FOLLOWERS, 1L);
    } else if (resourceName.equals("followed_users")) {
      DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_DISPLAY,
          DalvivoTracker.LABEL_FOLLOWINGS, 1L);
    } else {
      DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_DISPLAY,
          DalvivoTracker.LABEL_MULTIPLE_CURATORS, 1L);
    }

    userList = getListView();
    userList.setAdapter(userAdapter);
    // The base class is the scroll listener; getItemCount feeds it the adapter size.
    userList.setOnScrollListener(this);
    userList.setOnItemClickListener(this);
    imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
    // restartLoader rather than initLoader discards any earlier result for loader 0, so the list
    // reloads each time the activity is created.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on each start, after onActivityCreated has set resourceName, which it needs.
    updateEmptyView();
  }

  private void updateEmptyView() {
    TextView titleView = (TextView) getView().findViewById(R.id.empty_state_title);
    DalvivoIconView iconView = (DalvivoIconView) getView().findViewById(R.id.empty_state_icon);
    iconView.setText("P");
    // The title names the list shown: this user's followers, whom they follow, or curators
    if (resourceName.equals("following_users")) {
      titleView.setText("No followers");
    } else if (resourceName.equals("followed_users")) {
      titleView.setText("Not following anyone");
    } else {
      titleView.setText("No curators");
    }
  }

  @Override
  public View onCreateGenericView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_user_list, container, false);
  }

  @Override
  public Request<User> onCreateRequest() {
    // Fetches the collection named resourceName that belongs to the parent resource identified by
    // parentResourceName and parentResourceId.
    return new AssociatedCollectionRequest<User>(
        User.class, parentResourceName, parentResourceId, resourceName);
  }

  @Override
  public int getItemCount() {
    return userAdapter.getCount();
  }

  @Override
  public void onLoadFinished(Loader<List<User>> loader, List<User> items) {
    // The adapter is updated before the base class sees the load, so getItemCount already reports
    // the new size by then.
    userAdapter.swapList(items);
    super.onLoadFinished(loader, items);
  }

  @Override
  public void onLoaderReset(Loader<List<User>> loader) {
    super.onLoaderReset(loader);
    // A null list makes swapList clear the adapter.
    userAdapter.swapList(null);
  }

  /**************************************************************************************************
   * AdapterView.OnItemClickListener
   **************************************************************************************************/


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Header rows sit before adapter rows and are ignored; with one header, position 3 maps to
    // adapter item 2.
    if (position < userList.getHeaderViewsCount()) {
      return;
    }
    User user = userAdapter.getItem(position - userList.getHeaderViewsCount());
    user.viewUser(getActivity());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    imageLoader = null;
    userAdapter = null;
    // Fetches the list view again, because the field could be cleared, and then detaches both
    // listeners from it.
    userList = getListView();
    userList.setOnScrollListener(null);
    userList.setOnItemClickListener(null);
  }

  /**
   * Inflates each row, caches its child views in a UserHolder tag, and binds one User per row.
   */
  class UserAdapter extends ArrayAdapter<User> {
    public UserAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row already carries its UserHolder tag, so it is only rebound and not inflated
      // again.
      if (convertView == null) {
        convertView = newView(getContext());
      }

      User user = getItem(position);
      bindView(convertView, user);
      return convertView;
    }

    public View newView(Context context) {
      View view = View.inflate(context, R.layout.view_user_list_item, null);
      UserHolder holder = new UserHolder();
      holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
      holder.nameView = (TextView) view.findViewById(R.id.name);
      holder.followButton = (ImageView) view.findViewById(R.id.profile_button_follow);
      view.setTag(holder);
      return view;
    }

    public void bindView(View view, final User user) {
      final UserHolder holder = (UserHolder) view.getTag();
      imageLoader.get(user.imageUrl(), holder.avatarView);
      holder.nameView.setText(user.name);

      final User currentUser = Dalvivo.getCurrentUser();

      // The follow button is hidden, while still taking up space, on the current user's own row
      // and for guest members.
      if (user.getId().equals(currentUser.getId()) || currentUser.membershipStatus.equals("guest")) {
        holder.followButton.setVisibility(View.INVISIBLE);
      } else {
        holder.followButton.setVisibility(View.VISIBLE);
      }

      // Follow/unfollow button
      if (user.isCurrentUserFollowing()) {
        holder.followButton.setImageResource(R.drawable.follow_followed);
      } else {
        holder.followButton.setImageResource(R.drawable.follow_add);
      }

      holder.followButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The spinner stays until the response arrives. Each callback then binds the rows again,
          // so whichever row shows this user gets the new state on 200, the previous on any other.
          holder.followButton.setImageResource(R.drawable.follow_spinner);
          // The branch reads the follow state at click time, so a rebound row toggles the state it
          // currently shows.
          if (user.isCurrentUserFollowing()) {
            // User wants to unfollow.

            if (resourceName.equals("following_users")) {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_UNFOLLOW,
                  DalvivoTracker.LABEL_FOLLOWERS, 1L);
            } else if (resourceName.equals("followed_users")) {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_UNFOLLOW,
                  DalvivoTracker.LABEL_FOLLOWINGS, 1L);
            } else {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_UNFOLLOW,
                  DalvivoTracker.LABEL_MULTIPLE_CURATORS, 1L);
            }

            // Unfollowing deletes the association that points to this user from the current user's
            // "followed_users".
            Dalvivo.getCurrentUser().deleteAssociation("followed_users", user.getId(), null,
                new ApiCallback(new Handler()) {
                  @Override
                  public boolean onResult(HttpService.Response response) {
                    switch (response.getStatus()) {
                      case 200:
                        Dalvivo.getCurrentUser().followingIds.remove(user.getId());
                        // followingIds changes only on 200. Either way, rebinding replaces the
                        // spinner with the icon from isCurrentUserFollowing.
                        notifyDataSetChanged();
                        break;
                      default:
                        notifyDataSetChanged();
                        break;
                    }
                    return true;
                  }
                });

          } else {
            // User wants to follow;

            if (resourceName.equals("following_users")) {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_FOLLOW,
                  DalvivoTracker.LABEL_FOLLOWERS, 1L);
            } else if (resourceName.equals("followed_users")) {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_FOLLOW,
                  DalvivoTracker.LABEL_FOLLOWINGS, 1L);
            } else {
              DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_USER_LIST, DalvivoTracker.ACTION_FOLLOW,
                  DalvivoTracker.LABEL_MULTIPLE_CURATORS, 1L);
            }

            // Following posts the target user's id as the "id" parameter of a new "followed_users"
            // association.
            List<String> postParams = DalvivoApi.buildParams("id", user.getId());
            Dalvivo.getCurrentUser().createAssociation("followed_users", postParams,
                new ApiCallback(new Handler()) {
                  @Override
                  public boolean onResult(HttpService.Response response) {
                    switch (response.getStatus()) {
                      case 200:
                        Dalvivo.getCurrentUser().followingIds.add(user.getId());
                        notifyDataSetChanged();
                        break;
                      default:
                        notifyDataSetChanged();
                        break;
                    }
                    return true;
                  }
                });
          }
        }
      });
    }

    /**
     * Appends only the entries beyond the current count. With 20 rows and a 35-item list, items 20
     * to 34 are added and the first 20 rows stay as they are. A list no longer than the current
     * one adds nothing, and null clears every row.
     */
    public void swapList(List<User> userList) {
      if (userList != null) {
        int currentCount = getCount();
        int newCount = userList.size();

        for (int diff = 0; diff < newCount - currentCount; diff++) {
          add(userList.get(currentCount + diff));
        }
      } else {
        clear();
      }
      notifyDataSetChanged();
    }

    /**
     * Per-row view cache that newView stores as the row's tag.
     */
    private class UserHolder {
      ImageView avatarView;
      TextView nameView;
      ImageView followButton;
    }
  }

}
