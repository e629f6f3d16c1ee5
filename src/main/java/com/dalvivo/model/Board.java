/*
 * Board model used by the cache and the API. It carries display fields, builds sized image URLs
 * from a template and derives an RGB color from a comma-separated string. On tap it decides
 * whether to open the board screen or a purchase dialog. Its static factories build element,
 * associated-collection and search requests, and each of them asks for the collaborators extra
 * field.
 */
package com.dalvivo.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.dalvivo.Dalvivo;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.ElementRequest;
import com.dalvivo.data.SearchRequest;
import com.dalvivo.ui.BoardActivity;
import com.dalvivo.ui.BoardDialogFragment;
import com.dalvivo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Board extends Model {

    public static final String RESOURCE_NAME = "boards";

    public String id;
    public String title;
    public int learningCount;
    public String description;
    public String shareUrl;
    public boolean isFollowing;
    public boolean isLiked;
    public int likesCount;
    public int viewsCount;
    public String imageUrlTemplate;
    public User user;
    public List<User> collaborators = new ArrayList<User>();
    /**
     * Used when bestSaturatedColor is null. The format is three decimal integers separated by
     * commas, and getColorWithLightnessModified splits it on ",".
     */
    public String averageColor = "0,0,0";
    public String bestSaturatedColor;
    public String sku;
    public String price;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    public String w583ImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w583h583");
    }

    public String w230ImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w230h230");
    }

    public String w400ImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w400h400");
    }

    public String blurredImageUrl() {
        return Util.formatImageTemplate(imageUrlTemplate, "w400h400_blurred");
    }

    public int getColor() {
        return getColorWithLightnessModified(1.0);
    }

    /**
     * A non-null sku marks a board that must be bought; viewBoard applies the same test.
     */
    public boolean isPremium() {
        return sku != null;
    }

    /**
     * Scales each channel and truncates toward zero, so "200,100,50" with 0.5 gives rgb(100, 50,
     * 25). The chosen string must split into at least three parseable integers, or parsing or
     * indexing throws.
     */
    public int getColorWithLightnessModified(double lightnessModifier) {
        String color = bestSaturatedColor == null ? averageColor : bestSaturatedColor;
        String[] rgb = color.split(",");

        int r = (int) (Integer.parseInt(rgb[0]) * lightnessModifier);
        int g = (int) (Integer.parseInt(rgb[1]) * lightnessModifier);
        int b = (int) (Integer.parseInt(rgb[2]) * lightnessModifier);

        return Color.rgb(r, g, b);
    }

    /**
     * Produces a single-pixel ARGB bitmap filled with getColor().
     */
    public Bitmap getColorBitmap() {
        Rect boardImageRect = new Rect(0, 0, 1, 1);

        Bitmap boardColorBitmap = Bitmap.createBitmap(boardImageRect.width(), boardImageRect.height(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(boardColorBitmap);
        Paint paint = new Paint();
        paint.setColor(getColor());

        c.drawRect(boardImageRect, paint);
        return boardColorBitmap;
    }

    public void viewBoard(Activity activity) {
        User currentUser = Dalvivo.getCurrentUser();
        // Free boards, and boards whose id is in the current user's purchased list, open directly.
        // A current user must exist here, as its list is read without a null check.
        if (sku == null || currentUser.purchasedBoardIds.contains(id)) {
            // For owned boards, show the full screen board
            Intent intent = new Intent(activity, BoardActivity.class);
            intent.putExtra("com.dalvivo.extra.DeepLinkTitle", title);
            intent.putExtra("com.dalvivo.extra.BoardId", id);
            activity.startActivity(intent);
        } else {
            // For non-purchased, show a buy view instead
            Bundle args = new Bundle();
            // The dialog receives the board id, sku and price under these keys.
            args.putString("com.dalvivo.extra.BoardId", id);
            args.putString("com.dalvivo.SKU", sku);
            args.putString("com.dalvivo.PRICE", price);

            BoardDialogFragment dialog = new BoardDialogFragment();
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), "board_dialog");
        }
    }

    /**
     * Requests a single board by id, including collaborators.
     */
    public static ElementRequest<Board> createRequest(String id) {
        ElementRequest<Board> request = new ElementRequest<Board>(Board.class, id);
        request.addField("collaborators");
        return request;
    }

    /**
     * Requests the boards reached from another resource's id through the named association,
     * including collaborators.
     */
    public static AssociatedCollectionRequest<Board> createRequest(String resourceType, String resourceId, String association) {
        AssociatedCollectionRequest<Board> request = new AssociatedCollectionRequest<Board>(Board.class, resourceType, resourceId, association);
        request.addField("collaborators");
        return request;
    }

    /**
     * Searches boards for the query, including collaborators.
     */
    public static SearchRequest<Board> createSearch(String query) {
        SearchRequest<Board> request = new SearchRequest<Board>(Board.class, query);
        request.addField("collaborators");
        return request;
    }
}
