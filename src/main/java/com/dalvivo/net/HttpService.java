/*
 * Runs HTTP requests described by Intents inside a started Android service. Each onStartCommand
 * wraps the Intent in an IntentRunnable, submits it to a six-thread pool and keeps the returned
 * Future. The runnable reads the URL, method and extras and performs a GET (retried on server
 * errors), a POST or a file upload. It then sends the status and body as a parcelable Response to
 * the ResultReceiver carried in the Intent. When a runnable ends it posts onRunnableFinished to
 * the main-thread handler, which prunes finished futures and stops the service when the list is
 * empty.
 */
package com.dalvivo.net;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpService extends Service {
    private static final String TAG = HttpService.class.getSimpleName();

    /**
     * Buffer size used when reading the file to upload.
     */
    private static final int IO_BUFFER_SIZE_BYTES = 4096;

    /**
     * Intent extra keys shared with senders. Every request needs URL, METHOD and RECEIVER; POST
     * may add BODY, and POST_FILE needs FILE_NAME, NAME and MIME_TYPE.
     */
    public static final String RESPONSE         = "com.dalvivo.result";
    public static final String RECEIVER         = "com.dalvivo.resultReceiver";
    public static final String METHOD           = "com.dalvivo.requestType";
    public static final String URL              = "com.dalvivo.requestUrl";
    public static final String BODY             = "com.dalvivo.requestBody";
    public static final String FILE_NAME        = "com.dalvivo.fileName";
    public static final String NAME             = "name";
    public static final String MIME_TYPE        = "mime_type";

    /**
     * Values for METHOD. Any other value, including the -1 default when METHOD is missing, makes
     * onPerformRequest throw.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int POST_FILE = 3;
    public static final int PUT = 4;

    /**
     * GET makes at most three attempts in all. Up to six requests run at once, and later ones wait
     * in the pool's queue.
     */
    private static final int MAX_NUM_TRIES = 3;
    private static final int NUM_THREADS = 6;

    /**
     * futureList is touched only by onStartCommand and onRunnableFinished, and both run on the
     * main thread.
     */
    private ArrayList<Future> futureList;
    private ExecutorService threadPool;
    private Handler handler;

    /**
     * Parcelable so it can travel in the Bundle sent to the ResultReceiver. writeToParcel and the
     * Parcel constructor must keep the same order: the status int, then the body string.
     */
    public static class Response implements Parcelable {
        public static final Parcelable.Creator<Response> CREATOR
            = new Parcelable.Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        private int status;
        private String responseBody;

        public Response(Parcel in) {
            this.status = in.readInt();
            this.responseBody = in.readString();
        }

        public Response(int status, String responseBody) {
            this.status = status;
            this.responseBody = responseBody;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return responseBody;
        }

        /**
         * Holds no file descriptors, so no special contents are reported.
         */
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(status);
            dest.writeString(responseBody);
        }
    }

    private class IntentRunnable implements Runnable {
        private Intent mIntent;

        public IntentRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            // The finally block posts the cleanup even when onPerformRequest throws, for example
            // on an unknown method. The exception itself stays in the task's Future.
            try {
                onPerformRequest(mIntent);
            } finally {
                handler.post(onRunnableFinished);
            }
        }
    }

    final Runnable onRunnableFinished = new Runnable(){
        public void run(){

            // Walks by index and steps i back after each removal, so the element that shifts into
            // slot i is still checked. For [done, done, running], i=0 removes one, goes back to
            // -1, then i=0 removes the next, leaving [running].
            for(int i=0; i < futureList.size(); i++)
                if(futureList.get(i).isDone())
                {
                    futureList.remove(i);
                    i--;
                }

            // The service stops only when the pruned list holds no futures.
            if(futureList.isEmpty())
                stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs on the main thread, so the Handler made here posts to the main looper.
        threadPool = Executors.newFixedThreadPool(NUM_THREADS);
        handler = new Handler();
        futureList = new ArrayList<Future>();
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued requests finish but accepts no new ones.
        threadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Runnable r = new IntentRunnable(intent);
        futureList.add(threadPool.submit(r));

        // START_NOT_STICKY means the system does not recreate the service to redeliver Intents if
        // the process is killed.
        return START_NOT_STICKY;
    }

    private void onPerformRequest(Intent intent) {
        final String url = intent.getStringExtra(URL);
        final int requestType = intent.getIntExtra(METHOD, -1);
        Log.d(TAG, "starting request : " + requestType + " " + url);

        Response response;
        switch (requestType) {
            case GET:
                // Later attempts wait 2^n * 2000 ms, where n counts the attempts already made:
                // attempt two waits 4000 ms, attempt three 8000 ms. A retry happens only while the
                // status is 500 or more, so a status of 0 from a failed connection is not retried.
                int numTries = 0;
                do {
                    if(numTries > 0)
                    {
                        try {
                            Thread.sleep((long)Math.pow(2.0, (double)numTries)*2000);
                        } catch (InterruptedException e) {
                            // An interrupted wait moves straight on to the next attempt.
                            e.printStackTrace();
                        }
                    }
                    response = get(url);
                }
                while (++numTries < MAX_NUM_TRIES && response.getStatus() >= HttpURLConnection.HTTP_INTERNAL_ERROR);
            break;
            
            case POST: {
                final String body = intent.getStringExtra(BODY);
                // A null body writes no bytes, but the request is still sent with output enabled.
                response = post(url, body);
            }
            break;

            case POST_FILE:
                final String fileName = intent.getStringExtra(FILE_NAME);
                final String name = intent.getStringExtra(NAME);
                final String mimeType = intent.getStringExtra(MIME_TYPE);
                response = postFile(url, fileName, name, mimeType);
                break;

            default:
                throw new IllegalArgumentException("unknown request type");
        }
       Log.d(TAG, String.format("finishing request : %d %d %s", requestType, response.getStatus(), url));

        // The result is sent whatever the status; a failure appears only as the status code, which
        // is 0 when no response code was read.
        sendResult(intent, response);
    }

    private void sendResult(Intent intent, Response response) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Bundle b = new Bundle();
        b.putParcelable(RESPONSE, response);
        // The HTTP status also becomes the ResultReceiver's resultCode, so receivers can branch
        // without unpacking the Bundle.
        receiver.send(response.getStatus(), b);
    }

    private Response get(final String urlString) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        // These defaults, 0 and an empty body, reach the caller when the connection or the
        // response fails before they are set.
        int responseCode = 0;
        String responseBody = "";

        try {
            try {
                url = new URL(urlString);
                urlConnection = createConnection(url);
                // HttpURLConnection's getInputStream throws for error statuses such as 404. The
                // catch block then reads the code again and takes the body from the error stream
                // instead.
                responseCode = urlConnection.getResponseCode();
                responseBody = readInput(urlConnection.getInputStream());
            } catch (Exception e) {
                Log.d(TAG, "request failed: " + url);
                e.printStackTrace();
                if (urlConnection != null) {
                    try {
                        responseCode = urlConnection.getResponseCode();
                        responseBody = readInput(urlConnection.getErrorStream());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        finally {
            if (urlConnection != null) {
                // Disconnecting in finally releases the connection on both the success and the
                // failure path.
                urlConnection.disconnect();
            }
        }
        return new Response(responseCode, responseBody);
    }

    private Response post(final String urlString, final String body) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String responseBody = "";

        try {
            try {
                url = new URL(urlString);
                urlConnection = createConnection(url);
                // With output enabled and no method set, HttpURLConnection sends the request as
                // POST.
                urlConnection.setDoOutput(true);
                if (body != null) {
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                responseCode = urlConnection.getResponseCode();
                responseBody = readInput(urlConnection.getInputStream());
            } catch (Exception e) {
                Log.d(TAG, "request failed: " + url);
                e.printStackTrace();
                if (urlConnection != null) {
                    try {
                        responseCode = urlConnection.getResponseCode();
                        responseBody = readInput(urlConnection.getErrorStream());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new Response(responseCode, responseBody);
    }

    private Response postFile(final String urlString, final String attachmentFileName,
                              final String attachmentName, final String mimeType) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String responseBody = "";

        String twoHyphens = "--";
        // A fixed boundary separates the multipart section, and it must not occur inside the
        // uploaded bytes.
        String boundary =  "k9j37x3ggm9s63";
        BufferedInputStream fileIn = null;
                                          
        try {
            try {
                url = new URL(urlString);
                urlConnection = createConnection(url);
                // The upload is sent with PUT.
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                // The file name is taken relative to the external storage root; for example,
                // "a.jpg" becomes the root path plus "/a.jpg".
                String file = Environment.getExternalStorageDirectory().toString() + "/" + attachmentFileName;
                fileIn = new BufferedInputStream(new FileInputStream(file), IO_BUFFER_SIZE_BYTES);
                BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                // The part header is "--" and the boundary, a CRLF, a Content-Disposition line
                // with the form field name and the file name, a Content-Type line, then a blank
                // line before the raw file bytes.
                StringBuilder outSb = new StringBuilder();
                outSb.append(twoHyphens);
                outSb.append(boundary);
                outSb.append("\r\n");
                outSb.append("Content-Disposition: form-data; name=\"");
                outSb.append(attachmentName);
                outSb.append("\"; filename=\"");
                outSb.append(attachmentFileName);
                outSb.append("\"\r\nContent-Type: ");
                outSb.append(mimeType);
                outSb.append("\r\n\r\n");

                out.write(outSb.toString().getBytes());

                int b;
                // Copies one byte at a time; both streams are buffered, so most calls touch only
                // memory.
                while ((b = fileIn.read()) != -1) {
                    out.write(b);
                }

                StringBuilder closingSb = new StringBuilder();

                // The leading CRLF ends the file data, and "--" plus the boundary plus "--" closes
                // the multipart body.
                closingSb.append("\r\n");
                closingSb.append(twoHyphens);
                closingSb.append(boundary);
                closingSb.append(twoHyphens);
                closingSb.append("\r\n");

                out.write(closingSb.toString().getBytes());

                // The body must be fully written and closed before getResponseCode is called.
                fileIn.close();
                out.flush();
                out.close();

                responseCode = urlConnection.getResponseCode();
                responseBody = readInput(urlConnection.getInputStream());
            } catch (Exception e) {
                Log.d(TAG, "request failed: " + url);
                e.printStackTrace();
                if (urlConnection != null) {
                    try {
                        responseCode = urlConnection.getResponseCode();
                        responseBody = readInput(urlConnection.getErrorStream());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }
        finally {
            // Closing again here covers exception paths; closing an already closed
            // BufferedInputStream does nothing.
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new Response(responseCode, responseBody);
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Every connection carries the app's user agent, built from the application context.
        urlConnection.setRequestProperty("User-Agent", Util.getUserAgent(this.getApplicationContext()));
        return urlConnection;
    }

    private String readInput(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The body is decoded as UTF-8.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        String line;
        while ((line = r.readLine()) != null) {
            // readLine strips line breaks and they are not added back, so a body of "a\nb" comes
            // out as "ab".
            sb.append(line);
        }
        return sb.toString();
    }

}
