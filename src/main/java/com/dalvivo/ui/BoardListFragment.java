/*
 * Shows boards in a two-column list with two boards per row, fetched either by a search query or
 * as a child resource of a parent (such as a user's boards or reading list) named in the fragment
 * arguments. onActivityCreated builds the adapter and calls startLoader, which reads the arguments
 * into fields and restarts loader 0. onCreateRequest turns those fields into a board request, and
 * onLoadFinished hands the results to the adapter and toggles the progress view. The same fields
 * choose the empty-state text and the tracking event sent on board clicks. Tapping a tile opens
 * its board; long-pressing adds it to or removes it from the current user's reading list.
 */
package com.dalvivo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BoardListFragment extends ListViewFragment<Board> {

    private static final String TAG = "BoardListFragment";
    /**
     * Created in onActivityCreated and set to null in onDestroy; bindView uses it to load each
     * tile's image, with the board's color bitmap shown until the image arrives.
     */
    private ImageLoader imageLoader;
    private BoardAdapter boardAdapter;
    /**
     * parentResourceId, parentResourceName and resourceName are read from the arguments in
     * startLoader. When the arguments carry a search query, the first two stay null and
     * resourceName falls back to "boards".
     */
    private String parentResourceId;
    private View progressView;
    private String parentResourceName;
    private String resourceName;
    /**
     * Non-null only for search lists; onCreateRequest prefers it over the parent resource fields.
     */
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // startLoader may move this progress view down and show it; onLoadFinished hides it once
        // fetching ends.
        progressView = getView().findViewById(R.id.progress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onActivityCreated has already called startLoader by this point, so resourceName is set
        // when updateEmptyView compares it.
        updateEmptyView();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView()...");
        super.onDestroyView();
    }

    /**
     * Fills the empty-state views according to the hosting activity. On a profile, the text
     * depends on whether the list is the reading list and whether the profile belongs to the
     * current user. In search, a not-found message is shown. Other activities keep the layout's
     * defaults.
     */
    private void updateEmptyView() {

        Activity callerActivity = getActivity();

        TextView emptyTextTitleView = (TextView) getView().findViewById(R.id.empty_state_title);
        TextView emptyTextView = (TextView) getView().findViewById(R.id.empty_state_text);
        DalvivoIconView emptyIconView = (DalvivoIconView) getView().findViewById(R.id.empty_state_icon);

        if (callerActivity instanceof ProfileActivity) {
            ProfileActivity profileActivity = (ProfileActivity) callerActivity;
            String profileUserId = profileActivity.getProfileUserId();

            // Chooses between first-person and third-person wording below.
            boolean isCurrentUser = profileUserId.equals(Dalvivo.getCurrentUser().getId());

            if (resourceName.equals("reading_list_boards")) {
                if (isCurrentUser) {
                    emptyTextTitleView.setText("Uh oh!");
                    emptyTextView.setText("Looks like you need\nsome reading material.");
                    // Only the current user's empty reading list gets this button, which opens
                    // ExploreActivity so the user can find boards.
                    Button coolBoardButton = (Button) getView().findViewById(R.id.find_cool_board_button);
                    coolBoardButton.setVisibility(View.VISIBLE);
                    // The cast assumes the button background is a GradientDrawable, so its fill
                    // color can be set directly.
                    GradientDrawable buttonBackground = (GradientDrawable) coolBoardButton.getBackground();
                    buttonBackground.setColor(getResources().getColor(R.color.green_button_background));
                    coolBoardButton.setOnTouchListener(new DalvivoOnTouchListener());
                    coolBoardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ExploreActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                else {
                    emptyIconView.setText("p");
                    emptyTextTitleView.setText("There's nothing to read here.");
                    emptyTextView.setText("This user hasn't added anything to\ntheir reading list yet.");
                }
            }
            else {
                if (isCurrentUser) {
                    emptyIconView.setText("n");
                    emptyTextTitleView.setText("You have not created any Boards");
                    emptyTextView.setText("To create your first board,\nvisit Dalvivo on the web.");
                } else {
                    emptyIconView.setText("p");
                    emptyTextTitleView.setText("There's nothing to read here.");
                    emptyTextView.setText("This user hasn't created a board yet.");
                }
            }
        }
        else if (callerActivity instanceof SearchActivity) {
            emptyIconView.setText("q");
            emptyTextTitleView.setText("We couldn't find what you were looking for.\nBetter luck next time?");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);

        boardAdapter = new BoardAdapter();

        ListView boardList = getListView();
        boardList.setSelector(R.drawable.placeholder);
        boardList.setAdapter(boardAdapter);
        boardList.setOnScrollListener(this);
        
        // Loading starts after the adapter is attached, so the adapter exists when results reach
        // onLoadFinished.
        startLoader();

	}

	/**
	 * Reads the list source from the arguments and restarts loader 0 with this fragment as the
	 * callbacks. A search key takes precedence; otherwise the parent id, parent name and resource
	 * name are read. When neither a parent id nor a query is present, nothing loads and the
	 * progress view keeps its layout visibility.
	 */
	public void startLoader() {
        if (getArguments().containsKey("com.dalvivo.Search")) {
            searchQuery = getArguments().getString("com.dalvivo.Search");
        }
        else {
            parentResourceId = getArguments().getString("com.dalvivo.ParentResourceId");
            parentResourceName = getArguments().getString("com.dalvivo.ParentResourceName");
            resourceName = getArguments().getString("com.dalvivo.ResourceName");
        }

        // This default covers search lists and arguments that have no resource name.
        if (resourceName == null) {
            resourceName = "boards";
        }

		if (parentResourceId != null || searchQuery != null) {
            // On user profiles the progress view is pushed down by a fixed top margin of 450;
            // setMargins takes pixels.
            if ("users".equals(parentResourceName)) {
                Log.v(TAG, "offsetting");
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
                params.setMargins(0, 450, 0, 0);
                progressView.setLayoutParams(params);
            }
            progressView.setVisibility(View.VISIBLE);
            // restartLoader discards any earlier loader 0, so calling this again reloads with the
            // current arguments.
            getLoaderManager().restartLoader(0, null, this);
		}
	}

    @Override
    public void onLoadFinished(Loader<List<Board>> loader, List<Board> boards) {

        // The loader can deliver results while isFetching is still true; in that case both the
        // title-bar indicator and the progress view stay visible until it turns false.
        getActivity().setProgressBarIndeterminateVisibility(((ModelLoader) loader).isFetching());
        if (((ModelLoader) loader).isFetching()) {
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            progressView.setVisibility(View.GONE);
        }

        // getItemCount reads from the adapter, so it reflects the new list once this returns.
        boardAdapter.setBoards(boards);

        super.onLoadFinished(loader, boards);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh calls View.getOverlay, which exists only from API 18, hence the SDK_INT > 17
        // check.
        if (android.os.Build.VERSION.SDK_INT > 17)
            boardAdapter.refresh();
    }

    @Override
    public void onLoaderReset(Loader<List<Board>> loader) {
        super.onLoaderReset(loader);

        // Clear the data in the adapter.
        boardAdapter.setBoards(new ArrayList<Board>());
    }

	@Override
	public View onCreateGenericView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_board_list, container, false);
	}

	@Override
	public Request<Board> onCreateRequest() {
        // A search query wins. Otherwise the request is built from the parent name, parent id and
        // resource name, for example ("users", id, "reading_list_boards").
        return (searchQuery != null) ? Board.createSearch(searchQuery) : Board.createRequest(parentResourceName, parentResourceId, resourceName);
	}

    @Override
    public int getItemCount() {
        // Counts boards, not rows; the adapter's getCount returns rows.
        return boardAdapter.getBoardsCount();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();

        imageLoader = null;
        boardAdapter = null;

        ListView boardList = getListView();
        boardList.setAdapter(null);
        boardList.setOnScrollListener(null);
	}

	/**
	 * Each list row holds two board tiles, so row positions and board indices differ: row p shows
	 * boards 2p and 2p+1. The adapter also listens for clicks and long clicks on the tiles, which
	 * carry their board index as their tag.
	 */
	private class BoardAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

		private boolean maxImageSizeSet;
		/**
		 * Starts empty and is replaced wholesale, not merged, by setBoards.
		 */
		private List<Board> boards = new ArrayList<Board>();

		public BoardAdapter() {
		}

		@Override
		public int getCount() {
			// Rounds up so that an odd count still gets a last row: 5 boards give (5+1)/2 = 3
			// rows.
			return (boards.size() + 1) / 2;
		}

        public int getBoardsCount() {
            return boards.size();
        }

		@Override
		public Object getItem(int position) {
			return boards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a Holder in their tag, so only new rows are inflated.
			if (convertView == null) {
				convertView = newView();
			}
			bindView(convertView, position);
			return convertView;
		}

		/**
		 * Inflates a two-tile row and wires both tiles to this adapter's click and long-click
		 * listeners. It caches the tiles' child views in a Holder stored as the row's tag, so
		 * bindView needs no view lookups.
		 */
		private View newView() {
			View view = View.inflate(getActivity(), R.layout.view_board_tile_two_column, null);

			// Access each tile
			View tile1 = view.findViewById(R.id.tile1);
			View tile2 = view.findViewById(R.id.tile2);

			// Set click listeners
			tile1.setOnClickListener(this);
			tile1.setOnLongClickListener(this);
			tile1.setOnTouchListener(new DalvivoOnTouchListener());

			tile2.setOnClickListener(this);
			tile2.setOnLongClickListener(this);
			tile2.setOnTouchListener(new DalvivoOnTouchListener());

			// Create and add holder
			Holder holder = new Holder();
			holder.tile1 = tile1;
			holder.tile2 = tile2;
			holder.imageView1 = (ImageView) tile1.findViewById(R.id.image_view);
			holder.titleView1 = (TextView) tile1.findViewById(R.id.title);
			holder.curatorNameView1 = (TextView) tile1.findViewById(R.id.curator_name);
			holder.iconView1 = (DalvivoIconView) tile1.findViewById(R.id.reading_list_check);
			holder.premiumBadge1 = (ImageView) tile1.findViewById(R.id.premium_badge);
			holder.imageView2 = (ImageView) tile2.findViewById(R.id.image_view);
			holder.titleView2 = (TextView) tile2.findViewById(R.id.title);
			holder.curatorNameView2 = (TextView) tile2.findViewById(R.id.curator_name);
			holder.iconView2 = (DalvivoIconView) tile2.findViewById(R.id.reading_list_check);
			holder.premiumBadge2 = (ImageView) tile2.findViewById(R.id.premium_badge);

			view.setTag(holder);

			return view;
		}

		/**
		 * Fills both tiles of the given row. The first board exists because getCount rounds up, so
		 * 2p is at most size minus one. The second board may be missing on the last row.
		 */
		private void bindView(View convertView, int position) {
			// Get holder
			Holder holder = (Holder) convertView.getTag();

			// First set tile
			int tile1Index = position * 2;
			Board board = boards.get(tile1Index);

			// Set tile's board position
			holder.tile1.setTag(tile1Index);

			// The tags hold absolute board indices that onClick and onLongClick read back. tile2
			// gets its tag even when it is hidden.
			holder.tile2.setTag(tile1Index + 1);

            String imageUrl;

            // Tablets load the 400-wide image and phones load the 230-wide one.
            if (Util.isTablet()) {
                imageUrl = board.w400ImageUrl();
            }
            else {
                imageUrl = board.w230ImageUrl();
            }

            //start loading image

            imageLoader.get(imageUrl, holder.imageView1, new BitmapDrawable(getResources(),
                    board.getColorBitmap()));

            holder.titleView1.setText(board.title);
			holder.curatorNameView1.setText(board.user.name);

			// The check icon marks boards already on the current user's reading list.
			if (Dalvivo.getCurrentUser().readingListBoardIds.contains(board.getId())) {
				holder.iconView1.setVisibility(View.VISIBLE);
			}
			else {
				holder.iconView1.setVisibility(View.GONE);
			}

			// A board with a sku shows the premium badge.
			if (board.sku != null)
				holder.premiumBadge1.setVisibility(View.VISIBLE);
			else
				holder.premiumBadge1.setVisibility(View.GONE);

			// Example: with 5 boards, row 2 gives tile1Index 4, and 4+1 < 5 is false, so tile2 is
			// hidden. INVISIBLE rather than GONE keeps its space in the layout.
			if (tile1Index+1 < boards.size()) {

				holder.tile2.setVisibility(View.VISIBLE);

				// Set second tile
				board = boards.get(tile1Index+1);

                if (Util.isTablet()) {
                    imageUrl = board.w400ImageUrl();
                }
                else {
                    imageUrl = board.w230ImageUrl();
                }
                //start loading image
                imageLoader.get(imageUrl, holder.imageView2,
                        new BitmapDrawable(getResources(), board.getColorBitmap()));

				holder.titleView2.setText(board.title);
				holder.curatorNameView2.setText(board.user.name);

				if (Dalvivo.getCurrentUser().readingListBoardIds.contains(board.getId())) {
					holder.iconView2.setVisibility(View.VISIBLE);
				}
				else {
					holder.iconView2.setVisibility(View.GONE);
				}

				if (board.sku != null)
					holder.premiumBadge2.setVisibility(View.VISIBLE);
				else
					holder.premiumBadge2.setVisibility(View.GONE);

			}
			else {
				// Hide second tile
				holder.tile2.setVisibility(View.INVISIBLE);
			}

		}

		/**
		 * A null list is ignored and the previous boards stay shown; onLoaderReset clears the list
		 * by passing an empty one.
		 */
		public void setBoards(List<Board> boards) {
			if (boards != null) {
				this.boards = boards;
				notifyDataSetChanged();
			}
		}

        /**
         * Picks an analytics category and label from the list's source and sends one click event.
         * Nothing is sent when parentResourceName or resourceName is null, as for search lists.
         * Under categories, parent id "0" counts as explore; under users, the label depends on
         * whether the parent id is the current user's. Unmatched resource names leave the category
         * or label null.
         */
        private void sendTracker() {
            String trackerCategory = null;
            String trackerLabel = null;
            if (parentResourceName != null && resourceName != null) {
                if (parentResourceName.equals("categories")) {
                    if (parentResourceId.equals("0"))
                        trackerCategory = DalvivoTracker.CATEGORY_EXPLORE;
                    else
                        trackerCategory = DalvivoTracker.CATEGORY_CATEGORY;
                    if (resourceName.equals("essential_boards"))
                        trackerLabel = DalvivoTracker.LABEL_DALVIVO_ESSENTIALS;
                    else if (resourceName.equals("whitelisted_boards"))
                        trackerLabel = DalvivoTracker.LABEL_WHATS_NEW;
                    else if (resourceName.equals("recommended_boards"))
                        trackerLabel = DalvivoTracker.LABEL_RECOMMENDED_BOARDS;
                } else if (parentResourceName.equals("users")) {
                    if (resourceName.equals("reading_list_boards"))
                        trackerCategory = DalvivoTracker.CATEGORY_READING_LIST;
                    else if (resourceName.equals("boards"))
                        trackerCategory = DalvivoTracker.CATEGORY_CREATED_BOARDS;

                    if (Dalvivo.getCurrentUser().getId().equals(parentResourceId))
                        trackerLabel = DalvivoTracker.LABEL_OWN;
                    else
                        trackerLabel = DalvivoTracker.LABEL_OTHER_USERS;
                }
                DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_CLICK_ON_BOARD, trackerLabel, 1L);
            }

        }

		@Override
		public void onClick(View v) {
            sendTracker();
			// The tag is the board index set in bindView.
			int position = (Integer) v.getTag();
			Board board = boards.get(position);
			board.viewBoard(getActivity());
		}

		@Override
		public boolean onLongClick(View v) {

			// A long press toggles reading-list membership. Guests are sent to LoginActivity with
			// the board id; other users remove or add the board, and the check icon inside the
			// pressed tile is updated from the callback. Returning true consumes the long press,
			// so no click follows it.
			int position = (Integer) v.getTag();
			final DalvivoIconView check = (DalvivoIconView) v.findViewById(R.id.reading_list_check);

			final Board board = boards.get(position);

			User currentUser = Dalvivo.getCurrentUser();
			String membershipStatus = currentUser.membershipStatus;
			if (membershipStatus.equals("guest")) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						LoginActivity.class);
				intent.putExtra("com.dalvivo.authType", membershipStatus);
                intent.putExtra("com.dalvivo.extra.BoardId", board.id);
				startActivity(intent);
			}
			else if (currentUser.readingListBoardIds.contains(board.getId()))
			{
                DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_READING_LIST, DalvivoTracker.ACTION_REMOVE_BOARD, DalvivoTracker.LABEL_REMOVED_FROM_READING_LIST, 1L);
				Dalvivo.getCurrentUser().removeFromReadingList(board.id, new Model.Callback() {
					@Override
					public void onResult(int result) {
						// Only STATUS_OK changes the check icon. Any other result leaves it as
						// it was.
						if (result == Model.STATUS_OK)
							check.setVisibility(View.GONE);
					}
				});
			}
			else {
                DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_READING_LIST, DalvivoTracker.ACTION_ADD_BOARD, DalvivoTracker.LABEL_ADDED_TO_READING_LIST, 1L);
				Dalvivo.getCurrentUser().addToReadingList(board.id, new Model.Callback() {
					@Override
					public void onResult(int result) {
						if (result == Model.STATUS_OK)
							check.setVisibility(View.VISIBLE);
					}
				});
			}

			return true;
		}

        /**
         * Clears the overlays of both tiles in a newly inflated row and invalidates them.
         */
        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void refresh() {
            View view = View.inflate(getActivity(), R.layout.view_board_tile_two_column, null);

            // Access each tile
            View tile1 = view.findViewById(R.id.tile1);
            View tile2 = view.findViewById(R.id.tile2);
            tile1.getOverlay().clear();
            tile2.getOverlay().clear();
            tile1.invalidate();
            tile2.invalidate();
        }

		/**
		 * Caches the child views of both tiles in one row.
		 */
		private class Holder {
			View tile1;
			View tile2;
			ImageView imageView1;
			TextView titleView1;
			TextView curatorNameView1;
			DalvivoIconView iconView1;
			ImageView premiumBadge1;
			ImageView imageView2;
			TextView titleView2;
			TextView curatorNameView2;
			DalvivoIconView iconView2;
			ImageView premiumBadge2;
		}

	}

    
}
