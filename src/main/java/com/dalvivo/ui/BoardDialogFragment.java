/*
 * Shows one board in a frameless dialog: its title, description, image, curator and a numbered
 * list of its learnings, plus buttons to buy the board or toggle it on the user's reading list.
 * onCreate reads the board id, SKU and price from the fragment arguments. onActivityCreated builds
 * the list header, wires the buttons and starts two loaders: id 0 fills the header from the board,
 * and id 1 fills the list. A scroll listener restarts loader 1 for further pages; the page number
 * it sets is read back when the loader is created. Guests who press either button are sent to
 * LoginActivity instead.
 */
package com.dalvivo.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.billing.PurchaseActivity;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

import java.util.List;

public class BoardDialogFragment extends DialogFragment implements OnClickListener {

	private static final String TAG = "BoardDialogFragment";

	private String boardId;
	private ArrayAdapter<String> learningsAdapter;
	private ListView listView;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView imageView;
	private CuratorWidget curatorWidget;
	private ImageLoader imageLoader;
	private Button viewBoardButton, readingListButton;
	private String price, sku;
	/**
	 * Both start at 0. pageNumber is read by the learning loader's onCreateLoader, so it must be
	 * set before loader 1 is restarted.
	 */
	private int pageNumber, currentOffset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Images are capped at the screen width in pixels, and the placeholder shows until they
		// load.
		imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
		imageLoader.setMaxImageSize(getResources().getDisplayMetrics().widthPixels);
		// The arguments bundle must be set before the fragment is created, because getArguments()
		// returns null otherwise and this line would throw.
		boardId = getArguments().getString("com.dalvivo.extra.BoardId"); 
		sku = getArguments().getString("com.dalvivo.SKU");
		price = getArguments().getString("com.dalvivo.PRICE");

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.v(TAG, "onCreateDialog");

		// The style is set before super.onCreateDialog so that the dialog created there picks up
		// the theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dalvivo_Dialog);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sent each time the view is created, including when the view is recreated.
		DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PREMIUM_CONTENT, DalvivoTracker.ACTION_INTERSTITIAL_VIEWED, boardId, 1L);
		return inflater.inflate(R.layout.fragment_board_dialog, container);
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "onDestroyView()...");
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated");
		listView = (ListView) getView().findViewById(R.id.list);

		//Set the height of the list view per screen size.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		LayoutParams layoutParams = listView.getLayoutParams();
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			layoutParams.height = (int) Util.dpToPix(650, getActivity());
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			layoutParams.height = (int) Util.dpToPix(420, getActivity());
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			layoutParams.height = (int) Util.dpToPix(420, getActivity());
			break;
		}

		//the view_board_dialog_header forms the header of the list
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_board_dialog_header, null, false);
		titleView = (TextView) headerView.findViewById(R.id.title);
		descriptionView = (TextView) headerView.findViewById(R.id.description);
		imageView = (ImageView) headerView.findViewById(R.id.image_view);

		// Set View Board buttons
		viewBoardButton = (Button) headerView.findViewById(R.id.button_buy_board);
		// The price argument is formatted into the label's format string.
		viewBoardButton.setText(getString(R.string.button_buy_board, price));

		// add/remove from Reading List board actions
		readingListButton = (Button) headerView.findViewById(R.id.button_reading_list);
		User currentUser = Dalvivo.getCurrentUser();
		// The in-list label is set only when the board is already present; otherwise the layout's
		// default text stays.
		if(currentUser.readingListBoardIds.contains(boardId)) {
			readingListButton.setText(R.string.button_in_reading_list);
		}

		readingListButton.setOnTouchListener(new DalvivoOnTouchListener());

		readingListButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				User currentUser = Dalvivo.getCurrentUser();
				String membershipStatus = currentUser.membershipStatus;
				// A null membershipStatus would throw here. Guests go to login with their status
				// and the board id.
				if (membershipStatus.equals("guest")) {
					Intent intent = new Intent(BoardDialogFragment.this.getActivity().getApplicationContext(), LoginActivity.class);
					intent.putExtra("com.dalvivo.authType", membershipStatus);
					intent.putExtra("com.dalvivo.extra.BoardId", boardId);
					startActivity(intent);
				} else {
					// Whether to add or remove is decided from the list at click time, not from
					// the button's current label.
					if(currentUser.readingListBoardIds.contains(boardId)) {
						currentUser.removeFromReadingList(boardId, new Model.Callback() {
							public void onResult(int result) {
								// The label changes only when the callback reports STATUS_OK; any other
								// result leaves it as it was.
								if(result == Model.STATUS_OK) {
									readingListButton.setText(R.string.button_add_reading_list);
								}
							}
						});
					} else {
						currentUser.addToReadingList(boardId, new Model.Callback() {
							public void onResult(int result) {
								if(result == Model.STATUS_OK) {
									readingListButton.setText(R.string.button_in_reading_list);
								}
							}
						});
					}
				}
			}
		});

		// The button's background must be a GradientDrawable or this cast fails.
		GradientDrawable writeableButtonBackground = (GradientDrawable) viewBoardButton.getBackground();
		writeableButtonBackground.setColor(getResources().getColor(R.color.green_button_background));
		viewBoardButton.setOnClickListener(this); 

		curatorWidget = new CuratorWidget(headerView);
		// Passing false keeps the header out of click selection, and it is added before
		// setAdapter.
		listView.addHeaderView(headerView, null, false); // header is not selectable

		learningsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.view_board_dialog_toc_item, R.id.learning_title);
		listView.setAdapter(learningsAdapter);
		listView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean loadMore;              
				// The limit is an int here, since its product below is assigned to an int, so the
				// division truncates before rounding. For example, 45 items with a limit of 20
				// give page 2.
				int thisPageNumber = Math.round(learningsAdapter.getCount() / DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT);
				firstVisibleItem = firstVisibleItem + visibleItemCount;
				// For example, with a limit of 20, pageNumber 0 and 20 items, thisPageNumber is 1.
				// Scrolling to the end makes 21 >= 21, counting the header, and 0 < 20 and 0 != 1
				// also hold, so more is loaded. The offset then becomes 0, taken from the old
				// pageNumber, and pageNumber becomes 1.
				loadMore = firstVisibleItem >= totalItemCount
						&& currentOffset < learningsAdapter.getCount()
						&& pageNumber != thisPageNumber;            
				if(loadMore) {
					currentOffset = pageNumber * DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT;
					pageNumber = thisPageNumber;   
					// Restarting makes onCreateLoader run again, so the new pageNumber is passed
					// to the ModelLoader.
					getLoaderManager().restartLoader(1, null, getLearningLoader());
				}
			}
		});

		viewBoardButton.setOnTouchListener(new DalvivoOnTouchListener());

		// restartLoader discards any earlier loader under the same id, so both loads begin afresh
		// on each call.
		getLoaderManager().restartLoader(0, null, getBoardLoader());
		getLoaderManager().restartLoader(1, null, getLearningLoader());
	}

	/**
	 * Only viewBoardButton registers this listener, so the cast to Button holds.
	 */
	public void onClick(View v) {
		Button b = (Button) v;
		Log.v(TAG, "onClick: " + b.getText()); 
		User currentUser = Dalvivo.getCurrentUser();
		String membershipStatus = currentUser.membershipStatus;
		if(membershipStatus.equals("guest")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
			intent.putExtra("com.dalvivo.authType", membershipStatus);
			intent.putExtra("com.dalvivo.extra.BoardId", boardId); 
			intent.putExtra("com.dalvivo.SKU", sku); 
			startActivity(intent);
		} else {
			// button_buy_board is the only id handled. It records the purchase event, opens
			// PurchaseActivity, and closes this dialog.
			switch (v.getId()) {
			case R.id.button_buy_board:
				DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PREMIUM_CONTENT, DalvivoTracker.ACTION_BOARD_PURCHASED, boardId, 1L);
				Intent intent = new Intent(getActivity(), PurchaseActivity.class);
				intent.putExtra("com.dalvivo.extra.BoardId", boardId); 
				intent.putExtra("com.dalvivo.SKU", sku);
				getActivity().startActivity(intent);
				dismiss();
				break;		
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both are dropped after destroy, so any callback that reaches them afterwards finds null.
		imageLoader = null;
		learningsAdapter = null;
	}

	private LoaderManager.LoaderCallbacks<List<Learning>> getLearningLoader() {
		return new LoaderManager.LoaderCallbacks<List<Learning>>() {
			public Loader<List<Learning>> onCreateLoader(int id, Bundle args) {
				Request<Learning> request = new AssociatedCollectionRequest<Learning>(Learning.class,"boards", boardId, "learnings");
				// pageNumber is captured when the loader is created; later changes need another
				// restart to take effect.
				return new ModelLoader<Learning>(getActivity(), request, pageNumber);
			}

			public void onLoadFinished(Loader<List<Learning>> loader, List<Learning> learnings) {
				// Notifications are switched off so that clear and each add do not redraw the
				// list, and one notifyDataSetChanged follows. The adapter's contents are replaced
				// by whatever list the loader delivers.
				learningsAdapter.setNotifyOnChange(false);
				learningsAdapter.clear();
				int n = 1;
				for (Learning learning : learnings) {
					// Each row is numbered from 1 by position in the delivered list, for example
					// "1. " followed by the title.
					learningsAdapter.add(String.valueOf(n++).concat(". ").concat(learning.title));
				}
				learningsAdapter.notifyDataSetChanged();
			}

			public void onLoaderReset(Loader<List<Learning>> loader) {
				// Nothing
			}
		};
	}

	private LoaderManager.LoaderCallbacks<List<Board>> getBoardLoader() {
		return new LoaderManager.LoaderCallbacks<List<Board>>() {
			public Loader<List<Board>> onCreateLoader(int id, Bundle args) {
				Request<Board> request = Board.createRequest(boardId);
				return new ModelLoader<Board>(getActivity(), request);
			}

			public void onLoadFinished(Loader<List<Board>> loader, List<Board> boards) {
				// An empty result leaves the header unchanged. Otherwise only the first board is
				// used.
				if(boards.size() > 0) {
					Log.v(TAG, "onLoadFinished");
					final Board board = boards.get(0);
					titleView.setText(board.title);
					// The reading-list button is tinted with the board's colour, so its background
					// must also be a GradientDrawable.
					GradientDrawable roundedButtonBackground = (GradientDrawable) readingListButton.getBackground();
					roundedButtonBackground.setColor(board.getColor());
					// After 250 ms the description is set, shifted up by the view's height at that
					// moment, and animated back to 0, so it slides down into place.
					descriptionView.postDelayed(new Runnable() {  
						public void run() { 
							descriptionView.setText(board.description);
							descriptionView.setTranslationY(-descriptionView.getHeight());
							descriptionView.animate().translationY(0);
						}  
					}, 250); 	
					// The image comes through the loader set up in onCreate, which shows the
					// placeholder until the image is ready.
					imageLoader.get(board.w583ImageUrl(), imageView);
					curatorWidget.attach(getActivity(), board, imageLoader);
					// The curator text is forced to black after attaching, which overrides
					// whatever colour attach applied.
					curatorWidget.setTextColor(getResources().getColor(android.R.color.black));
				}
			}
			public void onLoaderReset(Loader<List<Board>> loader) {
				// Nothing 
			}
		};
	}	
}
