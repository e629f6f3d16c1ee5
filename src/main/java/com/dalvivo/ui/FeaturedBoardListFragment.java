/*
 * Shows promoted boards for a parent resource in a grid, loaded by a ModelLoader and extended page
 * by page as the user scrolls to the end. onCreateView finds the grid and onViewCreated shows the
 * progress view. onActivityCreated then builds the image loader and adapter, wires grid clicks and
 * scrolling, and starts loader 0. Each restart of loader 0 calls onCreateLoader, which reads the
 * parent resource from the arguments and uses the current pageNumber. Every result replaces the
 * adapter's contents, and a tap sends a tracking event, then opens the board.
 */
package com.dalvivo.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;

import java.util.List;

public class FeaturedBoardListFragment extends Fragment implements
  AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<List<Board>> {

  private ImageLoader imageLoader;
  private BoardAdapter boardAdapter;
  private GridView resultsGridView;
  /**
   * Read by onCreateLoader and raised by onScroll before each restart.
   */
  private int pageNumber = 0;
  /**
   * Item count expected once the last requested page arrives; it holds back further loads until
   * the grid reaches it.
   */
  private int currentOffset;
  private String parentResourceId;
  private String parentResourceName;
  private View progressView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
    boardAdapter = new BoardAdapter(getActivity());
    resultsGridView.setAdapter(boardAdapter);
    resultsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String category = DalvivoTracker.CATEGORY_CATEGORY;
        // parentResourceId is assigned in onCreateLoader, which runs at the restartLoader call
        // below before any tap can happen; "0" marks the top-level explore screen.
        if (parentResourceId.equals("0")) {
          category = DalvivoTracker.CATEGORY_EXPLORE;
        }
        
        DalvivoTracker.getInstance().sendEvent(category, DalvivoTracker.ACTION_CLICK_ON_BOARD, DalvivoTracker.LABEL_FEATURED, 1L);
        boardAdapter.getItem(position).viewBoard(getActivity());
      }
    });

    resultsGridView.setOnScrollListener(this);

    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader<List<Board>> onCreateLoader(int id, Bundle args) {
    // The arguments are read again on every restart, so the fields always match the fragment's
    // arguments.
    parentResourceId = getArguments().getString("com.dalvivo.ParentResourceId");
    parentResourceName = getArguments().getString("com.dalvivo.ParentResourceName");
    Request<Board> request = Board.createRequest(parentResourceName, parentResourceId, "promoted_boards");
    return new ModelLoader<Board>(getActivity(), request, pageNumber);
  }

  @Override
  public void onLoadFinished(Loader<List<Board>> loader, List<Board> result) {
    ModelLoader<?> ml = (ModelLoader<?>) loader;
    // Both the window spinner and the progress view follow isFetching, since a result may be
    // delivered while the loader is still fetching.
    getActivity().setProgressBarIndeterminateVisibility(ml.isFetching());

    if (ml.isFetching()) {
      progressView.setVisibility(View.VISIBLE);
    } else {
      progressView.setVisibility(View.GONE);
    }

    // The adapter is cleared and refilled, so the grid shows exactly the list the loader delivers.
    boardAdapter.swapList(result);
  }

  @Override
  public void onLoaderReset(Loader<List<Board>> loader) {
    boardAdapter.swapList(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated without a parent, so the layout params of the layout's root view are not applied.
    View v = inflater.inflate(R.layout.fragment_featured_board_list, null);
    resultsGridView = (GridView) v.findViewById(R.id.gridView);

    return v;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
      super.onViewCreated(v, savedInstanceState);
      // getView() returns the v that onCreateView just returned.
      progressView = getView().findViewById(R.id.progress);
      progressView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) { }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {

    // Loads when the last visible item reaches the end of the grid and the previous request has
    // been filled. With 10 items, the first visible at 4 and 6 visible, 10 >= 10 and an offset of
    // 0 < 10, so a load starts. An empty grid gives 0 >= 0 but 0 < 0 is false, so nothing loads.
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
        && currentOffset < totalItemCount;

    if (loadMore) {
      // The offset is the requested page's, so no further load fires until that page has arrived.
      // The first trigger gives page 1 and offset 10, the next page 2 and offset 20.
      pageNumber++;
      currentOffset = pageNumber * DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT;

      // Restarting the same id replaces loader 0 with one built from the new pageNumber.
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the adapter and the grid's listeners, all of which refer back to this fragment.
    imageLoader = null;
    boardAdapter = null;

    resultsGridView.setAdapter(null);
    resultsGridView.setOnItemClickListener(null);
    resultsGridView.setOnScrollListener(null);
    resultsGridView = null;
  }

  private class BoardAdapter extends ArrayAdapter<Board> {

    public BoardAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled views keep their BoardHolder tag, so only new views pay for inflation and
      // lookups.
      if (convertView == null) {
        convertView = newView(getContext());
      }

      bindView(convertView, getItem(position));
      return convertView;
    }

    public View newView(Context context) {
      View v = View.inflate(context, R.layout.view_featured_board_tile, null);
      BoardHolder holder = new BoardHolder();

      holder.imageView = (ImageView) v.findViewById(R.id.image_view);
      holder.titleView = (TextView) v.findViewById(R.id.title);
      holder.curatorView = (TextView) v.findViewById(R.id.curator_name);
      holder.premiumBadge = (ImageView) v.findViewById(R.id.premium_badge);

      v.setTag(holder);

      return v;
    }

    public void bindView(View v, Board board) {
      BoardHolder holder = (BoardHolder) v.getTag();

      // The board's colour bitmap shows as the placeholder until the image arrives.
      imageLoader.get(board.w583ImageUrl(), holder.imageView,
          new BitmapDrawable(getResources(), board.getColorBitmap()));

      holder.titleView.setText(board.title);
      // The whole formatted string is upper-cased before it is parsed as HTML.
      holder.curatorView.setText(Html.fromHtml(
          getResources().getString(R.string.curated_by_f, board.user.name).toUpperCase()));
      
      // A board with a non-null sku shows the premium badge; the else branch hides it again on
      // recycled views.
      if(board.sku != null) {
        holder.premiumBadge.setVisibility(View.VISIBLE);
      } else {
        holder.premiumBadge.setVisibility(View.GONE);
      }
    }

    public void swapList(List<Board> items) {
      // A null list leaves the adapter empty, which onLoaderReset relies on.
      clear();

      if (items != null) {
        addAll(items);
      }

      notifyDataSetChanged();
    }

    private class BoardHolder {
      ImageView imageView;
      TextView titleView;
      TextView curatorView;
      ImageView premiumBadge;
    }
  }
}
