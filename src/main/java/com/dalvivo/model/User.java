/*
 * Holds a user's profile as a Model stored in the "users" table and serialised whole to JSON,
 * including the id sets for followings, reading list and purchased boards. Methods that change
 * board associations first call the remote API through DalvivoApi. Only a 200 response adds or
 * removes the id in memory, records or drops the local link with Model.join or Model.unjoin, and
 * reports STATUS_OK. Any other status reports STATUS_FAIL and changes nothing locally. Each
 * ApiCallback gets a Handler made on the calling thread, so these methods need a thread with a
 * Looper.
 */
package com.dalvivo.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.dalvivo.Dalvivo;
import com.dalvivo.data.Request;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.ui.ProfileActivity;
import com.dalvivo.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class User extends Model {
    public class UserMetadata {
        /**
         * With the shared Gson in Model, these snake_case field names are the JSON keys written
         * and read.
         */
        public int ad_location;
        public String android_learning_description_format;
    }

    public static final String RESOURCE_NAME = "users";
    /**
     * The same name serves as the API association resource and as the association in the local
     * join request.
     */
    public static final String READING_LIST_BOARDS = "reading_list_boards";
    private static final String PURCHASED_BOARDS = "purchased_boards";

    public String id;
    public String name;
    public String coverPhotoUrl;
    public String jobDescription;
    public int followersCount;
    public int followingsCount;
    public String canonicalUrl;
    public String imageUrlTemplate;
    /**
     * The sets start empty so contains, add and remove work before any ids are loaded; duplicate
     * ids collapse into one entry.
     */
    public HashSet<String> followingIds = new HashSet<String>();
    public HashSet<String> readingListBoardIds = new HashSet<String>();
    public HashSet<String> purchasedBoardIds = new HashSet<String>();
    /**
     * Each new User gets a random UUID. When Gson rebuilds a User from JSON that contains guid,
     * the stored value replaces the fresh one.
     */
    public String guid = UUID.randomUUID().toString();
    public String onboardingCompletedAt;
    public UserMetadata config;
    public String membershipStatus;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    public String imageUrl() {
        // Fills the image URL template with a fixed size token.
        return Util.formatImageTemplate(imageUrlTemplate, "w150h150");
    }

    public boolean isCurrentUserFollowing() {
        // Reads the current user's followingIds, so a current user must already be set.
        return Dalvivo.getCurrentUser().followingIds.contains(this.id);
    }

    public void viewUser(Activity activity) {
        Intent intent = new Intent(activity,  ProfileActivity.class);
        // Only the id goes to the profile screen, not the User object.
        intent.putExtra("com.dalvivo.extra.UserId", this.id);
        activity.startActivity(intent);
    }

    public void createAssociation(String resourceName, List<String> postParams, ApiCallback callback) {
        // Uses the application context rather than an Activity for the request.
        DalvivoApi.postAssociation(Dalvivo.getInstance().getApplicationContext(), resourceName, postParams, callback);
    }

    public void deleteAssociation(String resourceName, String associatedId, List<String> params, ApiCallback callback) {
        DalvivoApi.deleteAssociation(Dalvivo.getInstance().getApplicationContext(), resourceName, associatedId, params, callback);
    }

    public void updateProfilePhoto(String resourceName, String elementId, String filename, String name, String mimeType, ApiCallback callback) {
        DalvivoApi.postRequestWithFile(Dalvivo.getInstance().getApplicationContext(), resourceName, elementId, filename, name, mimeType, callback);
    }

    public void completeBoardPurchase(final String boardId, String receipt, final Callback callback) {
        // Posts the board id, the purchase receipt and a fixed provider value.
        List<String> postParams = DalvivoApi.buildParams("board_id", boardId,
                "receipt", receipt, "provider", "google");

        // The Handler made here belongs to the calling thread, and ApiCallback exposes it through
        // getHandler.
        createAssociation(PURCHASED_BOARDS, postParams, new ApiCallback(new Handler()) {
            @Override
            public boolean onResult(HttpService.Response response) {
                switch (response.getStatus()) {
                    case 200:
                        // Local state changes only on exactly 200; every other status, including
                        // other 2xx codes, is reported as STATUS_FAIL.
                        purchasedBoardIds.add(boardId);

                        // Model.join runs as a background task, so callback.onResult can fire
                        // before the join row is written.
                        Request<Board> request = Board.createRequest(RESOURCE_NAME, id, PURCHASED_BOARDS);
                        Model.join(boardId, request);
                        callback.onResult(STATUS_OK);
                    break;

                    default:
                        callback.onResult(STATUS_FAIL);
                    break;
                }
                return true;
            }
        });
    }

    public void addToReadingList(final String boardId, final Callback callback) {
        // Only the board id is posted; the association name selects the reading list.
        List<String> postParams = DalvivoApi.buildParams("id", boardId);

        createAssociation(READING_LIST_BOARDS, postParams, new ApiCallback(new Handler()) {
            @Override
            public boolean onResult(HttpService.Response response) {
                switch (response.getStatus()) {
                    case 200:
                        readingListBoardIds.add(boardId);
                        Request<Board> request = Board.createRequest(RESOURCE_NAME, id, READING_LIST_BOARDS);
                        Model.join(boardId, request);
                        callback.onResult(STATUS_OK);
                    break;

                    default:
                        callback.onResult(STATUS_FAIL);
                    break;
                }
                return true;
            }
        });
    }

    public void removeFromReadingList(final String boardId, final Callback callback) {
        // No extra parameters are sent with the delete.
        deleteAssociation(READING_LIST_BOARDS, boardId, null, new ApiCallback(new Handler()) {
            @Override
            public boolean onResult(HttpService.Response response) {
                switch (response.getStatus()) {
                    case 200:
                        // Removing an id that is not in the set leaves the set unchanged, yet the
                        // local unjoin still runs.
                        readingListBoardIds.remove(boardId);
                        Request<Board> request = Board.createRequest(RESOURCE_NAME, id, READING_LIST_BOARDS);
                        Model.unjoin(boardId, request);
                        callback.onResult(STATUS_OK);
                    break;

                    default:
                        callback.onResult(STATUS_FAIL);
                    break;
                }
                return true;
            }
        });
    }
}
