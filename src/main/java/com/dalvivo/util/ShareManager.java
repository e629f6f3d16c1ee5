/*
 * Builds the extras of a share Intent for a Board or Learning item, shaping text and MIME type to
 * suit the receiving app. The constructor copies the title, link, description and an image address
 * out of the model, then asks the image loader for that image. The listener writes the image as a
 * JPEG to one fixed file on external storage and sets shareImageAvailable. produceContent later
 * reads the intent's package name and picks one of five builders; each builder records a share
 * event before filling the intent. Only the Twitter, email and MMS builders attach the file, and
 * only if the flag is true when they run.
 */
package com.dalvivo.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.android.volley.VolleyError;
import com.dalvivo.model.Board;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareManager {
    private static final String TAG = "ShareManager";

    /**
     * Every instance writes to and deletes this same file name in the external storage root, so
     * the newest saved image is the one attached.
     */
    private static final String tmpImageName = "DalvivoShare.jpg";

    private String url;
    private String title;
    private String description;
    private String imageUrl;

    private ImageLoader imageLoader;
    private Intent anIntent;
    private Model modelObject;
    /**
     * Starts false and changes only inside the image listener, so produceContent attaches nothing
     * until a bitmap has actually been written.
     */
    private boolean shareImageAvailable;

    public ShareManager(Intent anIntent, Model modelObject, ImageLoader imageLoader) {
        this.anIntent = anIntent;
        this.modelObject = modelObject;
        this.imageLoader = imageLoader;

        // For any model type other than Board or Learning, the text and image fields stay null and
        // only an error is logged.
        if(modelObject instanceof Board) {
            Board aBoard = (Board) modelObject;
            title = aBoard.title;
            url = aBoard.shareUrl;
            description = aBoard.description;
            imageUrl = aBoard.w230ImageUrl();
        } else if (modelObject instanceof Learning) {
            Learning aLearning = (Learning) modelObject;
            title = aLearning.title;
            url = aLearning.shareUrl;
            description = aLearning.description;
            imageUrl = aLearning.smallImageUrl();
        } else {
            Log.e(TAG, "Unknown model type to share. ModelObject -" + modelObject.getClass().getSimpleName());
        }

        // Starts fetching the image now so the file may already exist by the time produceContent
        // is called.
        retrieveShareImage();
    }


    /**
     * The intent must already have a target package set, because that name is read directly and
     * matched by substring.
     */
    public Intent produceContent() {
        String packageName = anIntent.getPackage();
        // The order of the checks decides ties: a package whose name contains both "twitter" and
        // "mms" is handled by the Twitter branch.
        if(packageName.contains("twitter")) {
                processTwitterShare();
        }
        else if(packageName.contains("facebook")) {
            processFacebookShare();
        }
        else if(packageName.contains("email") || packageName.contains("android.gm")) {
            processEmailShare();
        }
        else if(packageName.contains("mms")) {
            processMmsShare();
        }
        else {
            processStandardShare();
        }
        return anIntent;
    }

    private void processTwitterShare() {
        if(modelObject instanceof Board){
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_TWITTER, 1L);
        } else {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_TWITTER, 1L);
        }
        // The type is set to image/jpeg even when no image is attached, and the text rides along
        // as EXTRA_TEXT.
        anIntent.setType("image/jpeg");
        anIntent.putExtra(Intent.EXTRA_TEXT, title + " via @ExampleAppTweets " + url);
        if(shareImageAvailable) {
            // Builds a file URI from the storage root plus the fixed name, the same path the
            // listener writes to.
            anIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + tmpImageName));
        }
    }

    private void processFacebookShare() {
        if(modelObject instanceof Board){
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_FACEBOOK, 1L);
        } else {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_FACEBOOK, 1L);
        }

        // Only the bare link is sent here, with no title or description.
        anIntent.putExtra(Intent.EXTRA_TEXT, url);
    }

    private void processEmailShare() {
        // Tracker
        if(modelObject instanceof Board){
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_EMAIL, 1L);
        } else {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_EMAIL, 1L);
        }

        // Build HTML version of email text
        String htmlString = "<html><body>I was viewing this " + modelObject.getClass().getSimpleName() + " on Dalvivo and I thought you might " +
                "like it.<br><br><strong><a href='" + url + "'>" + title + "</a></strong><br>" + description +
                "<br><br>Download the Dalvivo Android apps from the <a href='https://itunes.apple.com/us/app/dalvivo-worlds-knowledge/id826591175'>Google Play</a>, or visit <a href='http://app.example'>app.example</a> to learn more!</body>" +
                "</html>";

        anIntent.setType("image/jpeg");
        anIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + title + " on Dalvivo");
        // Html.fromHtml turns the markup into styled text, so the receiving app gets a bold,
        // linked title rather than raw tags. For title "Cats", the subject reads "Check out Cats
        // on Dalvivo".
        anIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
        if(shareImageAvailable) {
            anIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + tmpImageName));
        }
    }

    private void processMmsShare() {
        if(modelObject instanceof Board){
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_SMS, 1L);
        } else {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_SMS, 1l);
        }
        anIntent.setType("image/jpeg");
        // For title "Cats" and link u, the text is "Check out Cats on Dalvivo u".
        anIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + title + " on Dalvivo " + url);
        if(shareImageAvailable) {
            anIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + tmpImageName));
        }
    }

    private void processStandardShare() {
        if(modelObject instanceof Board){
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_OTHER, 1L);
        } else {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_LEARNING, DalvivoTracker.ACTION_SHARED, DalvivoTracker.LABEL_OTHER, 1L);
        }
        // Plain text with the subject and link, and no image, for any app not matched above.
        anIntent.setType("text/plain");
        anIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + title + " on Dalvivo");
        anIntent.putExtra(Intent.EXTRA_TEXT, url);
    }

    private void retrieveShareImage() {

        // The callback runs whenever the loader delivers a result, so the flag and the file can
        // change after the constructor returns.
        imageLoader.get(imageUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap shareBitmap = response.getBitmap();
                // A null bitmap gives no image to save, so the else branch removes any file left
                // over from an earlier share.
                if(shareBitmap != null) {
                    FileOutputStream shareImageOut = null;
                    try {

                        shareImageOut = new FileOutputStream(new File(Environment.getExternalStorageDirectory().toString(), tmpImageName));
                        // Quality 90 on the 0–100 JPEG scale; the compress result is not checked,
                        // so the flag is set even if encoding fails.
                        shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, shareImageOut);
                        shareImageAvailable = true;
                    } catch (FileNotFoundException fnfe) {
                        Log.e(TAG, "Unable to save temp share image to local storage");
                        shareImageAvailable = false;
                    } finally {
                        // Closing happens on both success and failure; a failed close is only
                        // logged and does not clear the flag.
                        if(shareImageOut != null) {
                            try {
                                shareImageOut.close();
                            } catch (IOException ioe) {
                                Log.e(TAG, "ShareImage output stream not closed" + ioe.getLocalizedMessage());
                            }
                        }
                    }
                } else {
                    // remove existing share image
                    File shareImageFile = new File(Environment.getExternalStorageDirectory().toString(), tmpImageName);
                    // The flag is cleared only when an old file existed, since otherwise it is
                    // already false or refers to no file.
                    if(shareImageFile.exists()) {
                        shareImageFile.delete();
                        shareImageAvailable = false;
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Unable to load image");
                // On a load error any old file is left in place, but with the flag false it is not
                // attached.
                shareImageAvailable = false;
            }
        });
    }

}
