/*
 * Shows a board's cover: a header with the title, description and curator widget above a list of
 * the board's learnings, with a button that adds the board to or removes it from the user's
 * reading list. onCreate reads the board id, selected position and purchase flag from the
 * arguments, onCreateView builds the list, header and listeners, and onActivityCreated creates the
 * image loader, starts loader 0 for the board and loader 1 for the learnings, then binds the
 * adapter. The board result fills the header and button colors, and the learnings result fills the
 * adapter and marks the selected learning. Scrolling reports the visible header height to the
 * activity and restarts loader 1 to fetch the next page.
 */
package com.dalvivo.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.util.FlurryAdFetcher;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.ShareManager;
import com.dalvivo.util.Util;

import java.util.List;
import java.util.Locale;

public class BoardCoverFragment extends DalvivoFragment
{
    private static final String TAG = "BoardCoverFragment";

    private TextView titleView;
    private ListView listView;
    private TextView descriptionView;
    private LearningsAdapter learningsAdapter;
    private String boardId;
    /**
     * Page index that the learnings loader passes to ModelLoader; it starts at 0 and is only
     * raised by onScroll.
     */
    private int tocPageNumber = 0;
    private Board board;
    private Button addToReadingListButton;
    /**
     * Position in the list, where the header is 0, so the first learning is 1; 0, the Bundle
     * default when the key is absent, selects nothing.
     */
    private int learningPosition;
    private ImageLoader imageLoader;
    /**
     * Only affects the button's initial text in onCreateView.
     */
    private boolean isBoardPurchased;
    private CuratorWidget curatorWidget;

    public BoardCoverFragment ()
    {

    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, so both the loader callbacks and setAdapter in
        // onActivityCreated find it; resource id 0 is passed because getView inflates its own
        // layout.
        learningsAdapter = new LearningsAdapter(getActivity(), 0);

        if( getArguments() != null )
        {
            // Missing keys leave boardId null, learningPosition 0 and isBoardPurchased false, per
            // Bundle defaults.
            boardId = getArguments().getString("com.dalvivo.extra.BoardId");
            learningPosition = getArguments().getInt("com.dalvivo.LearningPosition");
            isBoardPurchased = getArguments().getBoolean("com.dalvivo.FromPurchase");
        }

        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroyView ()
    {
        Log.v(TAG, "onDestroyView()...");

        imageLoader.setImageLoaderListener(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated (final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Must exist before the loaders start, since the board callback hands it to the curator
        // widget and bindView loads every row image through it.
        imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
        // restartLoader drops any existing loader with this id, so a new request is built from the
        // current boardId and tocPageNumber.
        getLoaderManager().restartLoader(0, null, getBoardLoader());
        getLoaderManager().restartLoader(1, null, getLearningLoader());
        listView.setAdapter(learningsAdapter);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View headerView = inflater.inflate(R.layout.view_board_cover_header, null);
        titleView = (TextView) headerView.findViewById(R.id.title_view);
        descriptionView = (TextView) headerView.findViewById(R.id.description);

        curatorWidget = new CuratorWidget(headerView);

        View view = inflater.inflate(R.layout.fragment_board_cover, null);
        listView = (ListView) view.findViewById(R.id.board_toc);
        // Adding the header as non-selectable shifts every adapter item down one list position,
        // which the click handler, the selection code and learningPosition all account for.
        listView.addHeaderView(headerView, null, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                if( getActivity() != null )
                {
                    FlurryAdFetcher fetcher = ((BoardActivity) getActivity()).getAdFetcher();

                    // Position counts the header as 0, and is passed on to the activity's pages as
                    // is.
                    int positionAdjusted = position;

                    // Skip over the ad page when it sits before the chosen learning
                    if( fetcher.hasAd() && board != null && !board.isPremium() && position >= Dalvivo.getInstance().getAdPosition() )
                    {
                        // When an ad page is shown for a non-premium board, pages from the ad
                        // position onward move up by one; with ad position 3, clicking position 5
                        // opens page 6.
                        positionAdjusted++;
                    }

                    ((BoardActivity) getActivity()).setCurrentItem(positionAdjusted);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                BoardActivity activity = (BoardActivity) getActivity();
                int top = headerView.getTop();
                int size = headerView.getWidth();
                // Clamps top plus width into 0..width: with a width of 720, a header scrolled up
                // 200 px gives 520, one scrolled fully away gives 0, and an unscrolled one gives
                // 720.
                int offset = Math.min(Math.max(0, top + size), size);

                activity.setHeaderHeight(offset);

                // The header height is still reported, but paging waits until the board has
                // loaded.
                if( board == null )
                {
                    return;
                }

                // If the last visible item is the last in the list, try to fetch more.
                if( !((firstVisibleItem + visibleItemCount < totalItemCount) || learningsAdapter.getCount() <= ((tocPageNumber * DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT)) || tocPageNumber == Math.round(learningsAdapter.getCount() / DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT)) )
                {
                    // The division is integer division, so the page is the item count divided by
                    // the limit, rounded down; with a limit of 20 and 40 items at page 1, the end
                    // of the list moves to page 2, while 45 items at page 2 stay put because 45/20
                    // is still 2.
                    tocPageNumber = Math.round(learningsAdapter.getCount() / DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT);
                    getLoaderManager().restartLoader(1, null, getLearningLoader());
                }
            }
        });

        addToReadingListButton = (Button) view.findViewById(R.id.add_to_reading_list);
        // Reads the current user's reading list once when the view is built; later changes come
        // from the click callbacks.
        if( Dalvivo.getCurrentUser().readingListBoardIds.contains(boardId) || isBoardPurchased )
        {
            addToReadingListButton.setText(R.string.button_in_reading_list);
        }
        else
        {
            addToReadingListButton.setText(R.string.button_add_reading_list);
        }
        addToReadingListButton.setOnTouchListener(new DalvivoOnTouchListener());
        addToReadingListButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                User user = Dalvivo.getCurrentUser();
                String membershipStatus = user.membershipStatus;
                // Guests are sent to login with their status as the auth type and the board id,
                // instead of changing any list.
                if( membershipStatus.equals("guest") )
                {
                    Intent loginIntent = new Intent(BoardCoverFragment.this.getActivity().getApplicationContext(), LoginActivity.class);
                    loginIntent.putExtra("com.dalvivo.authType", membershipStatus);
                    loginIntent.putExtra("com.dalvivo.extra.BoardId", boardId);
                    BoardCoverFragment.this.startActivity(loginIntent);
                }
                else
                {
                    // Toggles membership: a board already in the list is removed, otherwise it is
                    // added.
                    if( user.readingListBoardIds.contains(boardId) )
                    {
                        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_READING_LIST, DalvivoTracker.ACTION_IN_READING_LIST_BUTTON, DalvivoTracker.LABEL_REMOVED_FROM_READING_LIST, 1L);
                        user.removeFromReadingList(boardId, new Model.Callback()
                        {
                            @Override
                            public void onResult (int resultCode)
                            {
                                // The callback can arrive after the fragment is detached, so the
                                // text only changes on success while the fragment is still added.
                                if( resultCode == Model.STATUS_OK && isAdded() )
                                {
                                    addToReadingListButton.setText(R.string.button_add_reading_list);
                                }
                            }

                        });
                    }
                    else
                    {
                        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_READING_LIST, DalvivoTracker.ACTION_ADD_TO_READING_LIST_BUTTON, DalvivoTracker.LABEL_ADDED_TO_READING_LIST, 1L);
                        user.addToReadingList(boardId, new Model.Callback()
                        {
                            @Override
                            public void onResult (int resultCode)
                            {
                                if( resultCode == Model.STATUS_OK && isAdded() )
                                {
                                    addToReadingListButton.setText(R.string.button_in_reading_list);
                                }
                            }
                        });
                    }
                }
            }
        });

        view.setTag("cover");

        return view;
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();

        // Drop references so the views can be released.
        imageLoader = null;
        learningsAdapter = null;
        board = null;

        // Runs after onDestroyView, so the views and listeners built in onCreateView are released
        // here.
        curatorWidget.destroy();
        curatorWidget = null;

        addToReadingListButton.setOnTouchListener(null);
        addToReadingListButton.setOnClickListener(null);
        addToReadingListButton = null;

        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        listView = null;
    }

    @Override
    protected void updateShareIntentContent (Intent anIntent)
    {
        // Builds the share content from the loaded board and the image loader, delegating to
        // ShareManager.
        ShareManager shareMgr = new ShareManager(anIntent, board, imageLoader);
        shareMgr.produceContent();
    }

    private void updateAddToReadingListButtonColors ()
    {
        // Assumes the button's background drawable is a GradientDrawable and fills it with the
        // board color.
        GradientDrawable drawable = (GradientDrawable) addToReadingListButton.getBackground();
        drawable.setColor(board.getColor());

        // Gradient runs from a fully transparent color at the top to the board color at 60%
        // lightness at the bottom.
        int[] gradientColors = new int[] {
            0x00009000,
            board.getColorWithLightnessModified(0.60)
        };

        GradientDrawable gradientDrawable =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                gradientColors);

        FrameLayout addToReadingListLayout = (FrameLayout) getActivity().findViewById(R.id.add_to_reading_list_layout);

        // setBackground only exists from API 16, so older releases use setBackgroundDrawable.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        {
            addToReadingListLayout.setBackgroundDrawable(gradientDrawable);
        }
        else
        {
            addToReadingListLayout.setBackground(gradientDrawable);
        }
    }

    private LoaderManager.LoaderCallbacks<List<Board>> getBoardLoader ()
    {
        return new LoaderManager.LoaderCallbacks<List<Board>>()
        {
            @Override
            public Loader<List<Board>> onCreateLoader (int id, Bundle args)
            {
                Request<Board> request = Board.createRequest(boardId);
                return new ModelLoader<Board>(getActivity(), request);
            }

            @Override
            public void onLoadFinished (Loader<List<Board>> loader, List<Board> data)
            {
                Log.v(TAG, "onLoadFinished: " + data.size());

                // An empty result leaves the header, button colors and curator widget unchanged.
                if( data.size() > 0 )
                {
                    board = data.get(0);
                    titleView.setText(board.title);
                    descriptionView.setText(board.description);

                    updateAddToReadingListButtonColors();

                    // Attached only once the board is known, since the widget is given the board
                    // itself.
                    curatorWidget.attach(getActivity(), board, imageLoader);
                }
            }

            @Override
            public void onLoaderReset (Loader<List<Board>> loader)
            {

            }
        };
    }

    private LoaderManager.LoaderCallbacks<List<Learning>> getLearningLoader ()
    {
        return new LoaderManager.LoaderCallbacks<List<Learning>>()
        {
            @Override
            public Loader<List<Learning>> onCreateLoader (int id, Bundle args)
            {
                // Requests the learnings under this board; tocPageNumber is read when the loader
                // is created, so each restart picks up the page onScroll set.
                Request<Learning> request = new AssociatedCollectionRequest<Learning>(Learning.class, "boards", boardId, "learnings");
                return new ModelLoader<Learning>(getActivity(), request, tocPageNumber);
            }

            @Override
            public void onLoadFinished (Loader<List<Learning>> loader, List<Learning> data)
            {
                // Replaces the adapter's contents with this result rather than appending to them.
                learningsAdapter.setList(data);

                try
                {
                    // List position 0 is the header, so the item index is learningPosition - 1.
                    // Position 0 (no learning) and -1 select nothing.
                    if( learningPosition > 0 &&
                        learningPosition < learningsAdapter.getCount() + 1 )
                    {
                        // Mark the current learning as selected
                        Learning l = learningsAdapter.getItem(learningPosition - 1);
                        // With learningPosition 3, the item index is 2 and the list position is 3,
                        // since the header sits at 0; valid values run from 1 to the item count.
                        l.isSelected = true;

                        // Scroll the list to the selected learning.
                        listView.smoothScrollToPosition(learningPosition);
                        // setSelection jumps straight to the row after the smooth scroll starts.
                        listView.setSelection(learningPosition);

                        // Triggers a rebind so bindView paints the selected row's highlight.
                        learningsAdapter.notifyDataSetChanged();
                    }
                    
                }
                catch (IndexOutOfBoundsException e)
                {
                    // An out-of-range index is only logged; the list stays as loaded.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void onLoaderReset (Loader<List<Learning>> loader)
            {

            }
        };
    }

    /**
     * Binds learnings to rows, reusing recycled views and caching their child views in a Holder
     * stored as the view's tag.
     */
    private class LearningsAdapter extends ArrayAdapter<Learning>
    {
        public LearningsAdapter (Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            if( convertView == null )
            {
                // Only new rows are inflated; recycled rows keep their Holder from newView.
                convertView = newView();
            }
            bindView(convertView, position);
            return convertView;
        }

        private View newView ()
        {
            View view = View.inflate(getContext(), R.layout.view_learning_list_item, null);
            Holder holder = new Holder();
            holder.positionView = (TextView) view.findViewById(R.id.position_view);
            holder.imageView = (ImageView) view.findViewById(R.id.image_view);
            holder.titleView = (TextView) view.findViewById(R.id.title_view);
            holder.descriptionView = (TextView) view.findViewById(R.id.description_view);
            view.setTag(holder);
            return view;
        }

        private void bindView (View view, int position)
        {
            Holder holder = (Holder) view.getTag();
            Learning learning = getItem(position);
            // Numbers rows from 1 with two digits in US locale: position 0 shows "01" and position
            // 11 shows "12".
            holder.positionView.setText(String.format(Locale.US, "%02d", position + 1));

            //Set the selected learning to a light gray
            if( learning.isSelected )
            {
                view.setBackgroundColor(getResources().getColor(R.color.light_transparent));
            }
            else
            {
                // Recycled views may still carry the highlight, so unselected rows are reset to a
                // transparent background.
                view.setBackgroundColor(0x0000);
            }

            holder.titleView.setText(Util.fromHtml(learning.title));


            String description = learning.description;
            if( description != null )
            {
                // Cuts the raw text to 140 characters before HTML parsing, so markup counts toward
                // the limit.
                holder.descriptionView.setText(Util.fromHtml(description.substring(0, Math.min(140, description.length()))));
            }
            else
            {
                holder.descriptionView.setText("");
            }

            // Uses the fragment's imageLoader, created in onActivityCreated before any rows are
            // bound.
            imageLoader.get(learning.smallImageUrl(), holder.imageView);
        }

        public void setList (List<Learning> data)
        {
            // Clearing first means a null result leaves the list empty instead of keeping the old
            // rows.
            clear();

            if( data != null )
            {
                addAll(data);
            }
        }

        private class Holder
        {
            TextView positionView;
            ImageView imageView;
            TextView titleView;
            TextView descriptionView;
        }
    }
}
