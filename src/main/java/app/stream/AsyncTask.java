/*
 * Runs doInBackground on a new thread for each start call, then posts the result to the main
 * looper, where onPostExecute runs. The default onPostExecute does nothing.
 */
package app.stream;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on its own thread and hands the result to onPostExecute on the main looper.
 */
public abstract class AsyncTask {
    public abstract Object doInBackground();

    public void onPostExecute(Object result) {
    }

    public void start() {
        new Thread(() -> {
            Object result = doInBackground();
            // If doInBackground throws, the thread ends and onPostExecute is never posted.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        }).start();
    }
}
