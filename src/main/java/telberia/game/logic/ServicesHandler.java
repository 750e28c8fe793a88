/*
 * Fetches the body of one URL in doInBackground, then passes it with the caller's tag to the
 * listener in onPostExecute. Set the listener and tag before execute, because onPostExecute reads
 * them at that point. The tag lets one listener tell its requests apart.
 */
package telberia.game.logic;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * GETs one URL off the UI thread and hands the body to the listener on the UI thread. The body is
 * null when the request fails or does not answer 200.
 */
public class ServicesHandler extends AsyncTask<String, Void, String> {

    public interface ServicesListener {
        void responseServices(int tag, String response);
    }

    private ServicesListener mListener = null;
    private int mTag = 0;

    public void setListener(ServicesListener listener) {
        mListener = listener;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Both timeouts use NESMgr.SERVICE_TIME_OUT, so a dead server ends as a null body
            // instead of hanging the task.
            connection.setConnectTimeout(NESMgr.SERVICE_TIME_OUT);
            connection.setReadTimeout(NESMgr.SERVICE_TIME_OUT);
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                return null;
            }
            // The "\A" delimiter makes next() return the whole stream as one token. An empty body
            // has no token and yields "" rather than null, so callers can tell an empty answer
            // from a failure.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            NESMgr.LOG("Services request failed : " + e);
            return null;
        } finally {
            if ( connection != null ) {
                // Being in finally, this runs on every return path, including the early non-200
                // return.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if ( mListener != null ) {
            mListener.responseServices(mTag, response);
        }
    }
}
