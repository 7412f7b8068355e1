package nl.melbetra.support.networking.http;

import android.os.AsyncTask;

/**
 * Runs a request's execute() off the main thread and hands its Responsy to onPostExecute.
 */
class RequestyAsyncTask extends AsyncTask<Requesty, Void, Responsy> {
    @Override
    protected Responsy doInBackground(Requesty... requests) {
        return requests[0].execute();
    }
}
