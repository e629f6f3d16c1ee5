package com.dalvivo.ui;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalvivo.R;
import com.dalvivo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the base fragment for the application. Its
 * primary purpose is to promote consistent behavior across the
 * Fragments in this application and to provide one, consistent,
 * share menu experience.
 */
public class DalvivoFragment extends Fragment {

    private static final String TAG = "DalvivoFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the share menu item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_share:
                List<LabeledIntent> shareIntentList = createShareIntentList();

                // With no share targets the item is not consumed.
                if (shareIntentList.size() > 0) {
                    // Use first app in list as "main" app and rest as optional targets
                    Intent openInChooser = Intent.createChooser(shareIntentList.remove(0), "Choose app to share");
                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new Parcelable[] {}));
                    startActivity(openInChooser);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * Builds one LabeledIntent for each activity that accepts a text/plain ACTION_SEND, each
     * filled in by updateShareIntentContent.
     */
    private List<LabeledIntent> createShareIntentList() {
        // Enumerate all the applications that can receive the share event
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> shareAppList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Use the received sharable-app list to produce a list of labeled-intents
        // Each labeled-intent can be distinctly populated with content specifically
        // targeting the kind of app it will be received by
        ArrayList<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();
        for (ResolveInfo resInfo : shareAppList) {
            String packageName = resInfo.activityInfo.packageName;
            Log.v(TAG, "packageName = " + packageName);
            Intent aShareIntent = new Intent();
            aShareIntent.setType("text/plain");
            aShareIntent.setAction(Intent.ACTION_SEND);
            aShareIntent.setPackage(packageName);
            // The explicit component makes each chooser entry open exactly that activity.
            aShareIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
            // Runs once per target, so a subclass can tailor the content to the receiving package.
            updateShareIntentContent(aShareIntent);
            shareIntentList.add(new LabeledIntent(aShareIntent, packageName, resInfo.loadLabel(pm), resInfo.icon));
        }
        return shareIntentList;
    }

    /**
     * The default adds no content. Subclasses that share must override this.
     */
    protected void updateShareIntentContent(Intent anIntent) {
        // A DalvivoFragment subclass that supports a Share action intent should
        // populate the Share Intent here.
        Log.w(TAG, "Share subject/text empty. Share Intent content should be configured by DalvivoFragment subclass.");
    }
}
