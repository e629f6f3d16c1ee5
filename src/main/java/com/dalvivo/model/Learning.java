/*
 * Model for a learning item that builds sized image URLs, classifies its content by the
 * contentType string and chooses the Intent that opens it. getViewIntent checks four cases in
 * order. A linked board opens the board screen. Other non-video items open in the app when asked.
 * Hosted videos play from a URL built from the video id. Anything else opens the content URL with
 * ACTION_VIEW.
 */
package com.dalvivo.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvivo.ui.BoardActivity;
import com.dalvivo.ui.LearningActivity;
import com.dalvivo.util.Util;

import java.util.regex.Pattern;

public class Learning extends Model {

    public static final String RESOURCE_NAME = "learnings";

    // regex pattern for identifying video content type
    private static final Pattern videoPattern = Pattern.compile("(?:youtube|discovery|vimeo|dalvivo_hosted)_video");

    public boolean isSelected;

    public String id;
    public String title;
    public String boardId;
    public String description;
    public String shareUrl;
    public String url;
    public String contentType;
    public String imageUrlTemplate;
    public User user;
    public ContentMetadata contentMetadata;

    /**
     * Holds the extra ids that some content types need: video_id for hosted videos and board_id
     * for linked boards.
     */
    public class ContentMetadata {

        public String video_id;
        public String board_id;
    }

    private final String DALVIVO_VIDEO_HOST = "http://media-host.example/videos/";
    private final String DALVIVO_VIDEO_TYPE = ".mp4";

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    public String largeImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w583h583");
    }

    public String smallImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w135h135");
    }

    /**
     * isVideo and isImage need a non-null contentType. isDalvivoHostVideo accepts null.
     */
    public boolean isVideo() {
        return videoPattern.matcher(contentType).matches();
    }

    public boolean isDalvivoHostVideo() {
        return "dalvivo_hosted_video".equals(contentType);
    }

    public boolean isImage() {
        return contentType.equals("uploaded_image");
    }

    public String getContentUrl() {
        return url;
    }

    /**
     * Returns null for anything that is not a hosted video. For a hosted video, contentMetadata
     * must be non-null.
     */
    public String getDalvivoVideoUrl() {
        String dalvivoVideoUrl = null;
        if (isDalvivoHostVideo()) { // dalvivo video hosted file
            dalvivoVideoUrl = DALVIVO_VIDEO_HOST + contentMetadata.video_id + DALVIVO_VIDEO_TYPE;
        }
        return dalvivoVideoUrl;
    }

    public Intent getViewIntent(Context context, boolean openInApp) {
        Intent intent;
        // contentType must be non-null here, because equals is called on it.
        if (contentType.equals("dalvivo_board")) {
            intent = new Intent(context, BoardActivity.class);
            intent.putExtra("com.dalvivo.extra.BoardId", contentMetadata.board_id);
            intent.putExtra("com.dalvivo.FromLearning", true);
        } else if (openInApp && !isVideo()) {

            intent = new Intent(context, LearningActivity.class);
            // The whole model travels in the extra as toJson output.
            intent.putExtra("com.dalvivo.Learning", toJson());
        } else if (isDalvivoHostVideo()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDalvivoVideoUrl()));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContentUrl()));
        }
        return intent;
    }
}
