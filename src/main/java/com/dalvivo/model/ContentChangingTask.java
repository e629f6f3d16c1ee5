/*
 * Base for background database writes tied to a request. Subclasses do the work in doInBackground;
 * once it finishes, onPostExecute notifies that request's observers with false. DeleteTask
 * overrides this to pass true.
 */
package com.dalvivo.model;

import android.os.AsyncTask;

import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;

abstract class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

    protected Request<?> request = null;

    ContentChangingTask(Request<?> request) {
        this.request = request;
    }

    @Override
    protected void onPostExecute(T3 result) {
        ModelLoader.notifyObservers(request, false);
    }

}
