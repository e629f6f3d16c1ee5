/*
 * Shows a category's featured boards as swipeable pages, each with an image and a title, and can
 * advance to the next page on a timer. The owner sets the category id and registers this view as a
 * loader callback. The loaded board list then goes through setBoardList into the inner adapter,
 * which builds one page view per board. The image loader is capped to the exact measured width
 * before images load. A timer task on a background thread picks the next page and posts the page
 * change to the UI thread, and a tap on a page maps the page's tag back to its board and calls the
 * registered listener.
 */
package com.dalvivo.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CategoryBoardPager extends NestedViewPager implements LoaderManager.LoaderCallbacks<List<Board>> {

    private static final String TAG = "CategoryBoardPager";

    private BoardAdapter boardAdapter = new BoardAdapter();

    private String categoryId;
    private ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;

    private Timer timer;

    public CategoryBoardPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each constructor builds its own image loader, which shows the placeholder until a board
        // image arrives, then attaches the one adapter kept for the view's lifetime.
        imageLoader = new ImageLoader(context, R.drawable.placeholder);

        setAdapter(boardAdapter);
    }

    public CategoryBoardPager(Context context) {
        super(context);

        imageLoader = new ImageLoader(context, R.drawable.placeholder);

        setAdapter(boardAdapter);
    }

    public void startTimer() {
        // start 5 second timer
        timer = new Timer();
        // Scheduling with a delay and no period runs the task once, 5000 ms after this call; each
        // call stores a new Timer in the field.
        timer.schedule(getTimerTask(), 5000);
    }

    public void stopTimer() {
        // cancel discards pending tasks and purge drops them from the timer's queue; a cancelled
        // Timer cannot be scheduled again, which is why startTimer creates a new one.
        timer.cancel();
        timer.purge();
    }

    // Advances to the next page, wrapping around to the first one.
    public TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's thread, and only the page change itself is posted to
                // the UI thread. With five boards and page 4 showing, nextItem is 5, which is not
                // below the count, so it wraps to 0; with no boards it also becomes 0.
                int nextItem = getCurrentItem() + 1;

                if (nextItem >= boardAdapter.getCount()) {
                    nextItem = 0;
                }

                final int finalNextItem = nextItem;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentItem(finalNextItem);
                    }
                });
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only an EXACTLY width gives a definite page width; for example, an exact width of 720 px
        // caps loaded images at 720.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            imageLoader.setMaxImageSize(MeasureSpec.getSize(widthMeasureSpec));
            Log.v(TAG, "onMeasure" + MeasureSpec.getSize(widthMeasureSpec));
        }
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Loader<List<Board>> onCreateLoader(int id, Bundle args) {

        // Asks for the boards linked to the current category, so setCategoryId must run before the
        // loader starts; the user field is included, and the query asks for the first five boards.
        Request<Board> boardsRequest = new AssociatedCollectionRequest<Board>(Board.class, "categories", categoryId, "boards");
        boardsRequest.addField("user");
        boardsRequest.setOffset(0);
        boardsRequest.setLimit(5);
        return new ModelLoader<Board>(getContext(), boardsRequest);
    }

    @Override
    public void onLoadFinished(Loader<List<Board>> loader, List<Board> data) {

        Log.d(TAG, "onLoadFinished: " + data.size());
        // The loaded list becomes the adapter's list as it is, and the pages are rebuilt from it.
        boardAdapter.setBoardList(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Board>> loader) {
        // Do nothing.
    }

    public interface OnItemClickListener {

        public void onClick(View view, Board board);
    }

    public class BoardAdapter extends PagerAdapter implements View.OnClickListener {

        private List<Board> boardList;

        @Override
        public int getCount() {

            // Until the first load finishes, the list is null and the pager shows no pages.
            return boardList != null ? boardList.size() : 0;
        }

        public void setBoardList(List<Board> boardList) {

            Log.v(TAG, "setBoardList:" + boardList.size());
            this.boardList = boardList;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as the key, so comparing by identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Board board = boardList.get(position);
            View view = View.inflate(getContext(), R.layout.view_featured_board, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.featured_image_view);
            imageLoader.get(board.w583ImageUrl(), imageView);

            TextView textView = (TextView) view.findViewById(R.id.featured_title);
            textView.setText(board.title);

            addView(view);

            view.setOnClickListener(this);

            Holder holder = new Holder();
            holder.imageView = imageView;
            holder.position = position;
            holder.titleView = textView;

            // onClick reads this position tag to find the board for a tapped page.
            view.setTag(position);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page view returned by instantiateItem, so it can be removed directly.
            removeView((View) object);
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Board board = boardList.get(position);

            // Taps made while no listener is registered are ignored.
            if (onItemClickListener != null) {
                onItemClickListener.onClick(v, board);
            }
        }

        private class Holder {

            ImageView imageView;

            TextView titleView;

            int position;
        }
    }
}
