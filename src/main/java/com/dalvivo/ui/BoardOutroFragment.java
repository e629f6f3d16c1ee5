/*
 * Shows a board list beneath a header that presents a board's curator and, for boards without
 * collaborators, the owner's job description. The board comes from BoardActivity, or, if that has
 * none, from loader 2 using the board id in the arguments. Once the board is known, it is attached
 * to the CuratorWidget, and if it has no collaborators, loader 1 fetches the owner with the
 * profile field to fill the job description. The same board is handed to ShareManager to fill
 * share intents.
 */
package com.dalvivo.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.data.ElementRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.User;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.ShareManager;

import java.util.List;

public class BoardOutroFragment extends BoardListFragment {

    private static final String TAG = "BoardOutroFragment";
    /**
     * A separate instance from the parent's private ImageLoader, used for the curator widget and
     * for sharing.
     */
    private ImageLoader imageLoader;
    private String boardId;
    private Board board;
    private CuratorWidget curatorWidget;
    private TextView jobDescriptionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments may be absent, in which case boardId stays null.
        imageLoader = new ImageLoader(getActivity(), R.drawable.placeholder);
        if (getArguments() != null)
            boardId = getArguments().getString("com.dalvivo.extra.BoardId");
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a BoardActivity, or this cast throws ClassCastException.
        board = ((BoardActivity) getActivity()).getBoard();
        if (board == null) {
            // Loader ids 1 and 2 differ from the list's loader 0, so the three loaders do not
            // replace one another on the shared LoaderManager.
            getLoaderManager().restartLoader(2, null, getBoardLoader());
        }
        else {
            curatorWidget.attach(getActivity(), board, imageLoader);
            if (board.collaborators.size() == 0)
                getLoaderManager().restartLoader(1, null, getUserLoader());
        }
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop()...");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView()...");
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is added here, before the parent's onActivityCreated sets the adapter; on
        // older Android versions, addHeaderView must come before setAdapter.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView boardList = getListView();

        View headerView = inflater.inflate(R.layout.fragment_board_outro_header, null);
        jobDescriptionView = (TextView) headerView.findViewById(R.id.user_summary_job_description);
        curatorWidget = new CuratorWidget(headerView);

        boardList.addHeaderView(headerView);

        return view;
    }

	@Override
	protected void updateShareIntentContent(Intent anIntent) {
		ShareManager manager = new ShareManager(anIntent, board, imageLoader);
		manager.produceContent();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        imageLoader = null;
    }

    private LoaderManager.LoaderCallbacks<List<Board>> getBoardLoader() {
        return new LoaderManager.LoaderCallbacks<List<Board>>()
        {

            @Override
            public Loader<List<Board>> onCreateLoader(int id, Bundle args) {
                // Requests the single board by boardId; onLoadFinished uses the first result and
                // ignores an empty list.
                Request<Board> request = Board.createRequest(boardId);
                return new ModelLoader<Board>(getActivity(), request);
            }

            @Override
            public void onLoadFinished(Loader<List<Board>> listLoader, List<Board> boardsData) {

                com.dalvivo.util.Log.v(TAG, "onLoadFinished: " + boardsData.size());

				if (boardsData.size() > 0) {
                    // Keep the loaded board for sharing
                    board = boardsData.get(0);
                    curatorWidget.attach(getActivity(), board, imageLoader);
                    if (board.collaborators.size() == 0)
                        getLoaderManager().restartLoader(1, null, getUserLoader());
				}
            }

            @Override
            public void onLoaderReset(Loader<List<Board>> listLoader) {

            }
        };
    }

    private LoaderManager.LoaderCallbacks<List<User>> getUserLoader() {
        return new LoaderManager.LoaderCallbacks<List<User>>()
        {

            @Override
            public Loader<List<User>> onCreateLoader(int id, Bundle args) {
                // Reads board.user, so this loader is started only after board has been set.
                Request<User> request = new ElementRequest<User>(User.class, board.user.getId());
                request.addField("profile");
                return new ModelLoader<User>(getActivity(), request);
            }

            @Override
            public void onLoadFinished(Loader<List<User>> userLoader, List<User> usersData) {
                if (usersData.size() > 0) {
                    User user = usersData.get(0);
                    // The job description view keeps its layout visibility until a user arrives.
                    jobDescriptionView.setVisibility(View.VISIBLE);
                    jobDescriptionView.setText(user.jobDescription);
                }
            }

            @Override
            public void onLoaderReset(Loader<List<User>> userLoader) {

            }
        };
    }
}
