/*
 * Runs one HTTP request on an AsyncTask worker thread from an AsyncConnectionInfo and returns an
 * Object array whose first element is a Status. doInBackground picks the request class from the
 * method, applies headers, params and body, executes it with a new DefaultHttpClient and hands the
 * response to processResult. Failures become arrays carrying a localized message from
 * getNetworkError and the Throwable. onProgressUpdate and onPostExecute are empty here, so a
 * subclass has to handle the loading signal and the final array.
 */
package com.galtalor.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

//region AsyncConnection
public class AsyncConnection extends AsyncTask<AsyncConnectionInfo, Object, Object[]> {
    //region Properties
    private AsyncConnectionInfo mInfo;
    /**
     * Typed as HttpMessage so headers and params can be applied uniformly; it is cast to
     * HttpUriRequest for execution and to HttpEntityEnclosingRequest for the body.
     */
    private HttpMessage mConnection = null;
    /**
     * Kept so a cancel seen after execute can shut its connection manager down.
     */
    private DefaultHttpClient mClient = null;

    public AsyncConnectionInfo getInfo() {
        return mInfo;
    }
    // endregion

    //region Status
    /**
     * Enum for status
     */
    public enum Status {
        /**
         * Status values are element zero of every array doInBackground returns; loading is sent
         * only through publishProgress.
         */
        error,
        memoryError,
        result,
        loading
    }
    //endregion

    //region Methods
    /**
     * Enum for methods
     */
    public enum Methods {
        /**
         * Chooses the request class in doInBackground; only post and put accept a body.
         */
        delete,
        get,
        post,
        put
    }
    // endregion

    //region doInBackground
    /***************************************
    * Override AsyncTask.doInBackground
    ***************************************/
    @Override
    protected Object[] doInBackground(AsyncConnectionInfo... pArgs) {
        // Layouts: error and memoryError are {status, message, throwable}, except early cancel or
        // missing info, which are {status, text}; result is {result, response} or {result, null,
        // IllegalArgumentException}.
        Object[] data;

        // check if asynctask has been canceled
        if (this.isCancelled()) {
            // Cancelling before the task starts returns without building or sending anything.
            data = new Object[] { Status.error, "AsyncConnection.doInBackground() :: Connection canceled by user by calling cancel()" };
            return data;
        }

        // get arguments
        this.mInfo = pArgs[0];
        // Only the first argument is used; extra AsyncConnectionInfo arguments are ignored.
        if (this.mInfo == null) {
            data = new Object[] { Status.error,
                    "AsyncConnection.doInBackground() :: You must pass AsyncConnectionInfo instance" };
            return data;
        }

        // try getting data
        try {
            // Sent before the request is built, so a subclass's onProgressUpdate can show a
            // loading state on the UI thread.
            this.publishProgress(Status.loading);

            // A null method throws NullPointerException here, which the Throwable catch turns into
            // {error, null, exception} since getNetworkError does not recognize it.
            switch (this.mInfo.getMethod()) {
            case delete:
                this.mConnection = new HttpDelete(this.mInfo.getUrl());
                break;
            case get:
                this.mConnection = new HttpGet(this.mInfo.getUrl());
                break;
            case post:
                this.mConnection =  new HttpPost(this.mInfo.getUrl());
                break;
            case put:
                this.mConnection =  new HttpPut(this.mInfo.getUrl());
                break;
            default:
                this.mConnection =  new HttpGet(this.mInfo.getUrl());
                break;
            }

            // set headers to set
            if (this.mInfo.getHeadersToSet() != null &&
                    this.mInfo.getHeadersToSet().length > 0) {
                // setHeaders replaces any existing headers of the same names, while the loop below
                // appends, so headers to add can repeat a name.
                this.mConnection.setHeaders(this.mInfo.getHeadersToSet());
            }

            // add headers
            if (this.mInfo.getHeadersToAdd() != null &&
                    this.mInfo.getHeadersToAdd().length > 0) {
                for (Header header : this.mInfo.getHeadersToAdd())
                    this.mConnection.addHeader(header);
            }

            // set user params
            if (this.mInfo.getHttpParams() != null) {
                // Replaces the request's params object as a whole rather than merging values into
                // it.
                this.mConnection.setParams(this.mInfo.getHttpParams());
            }

            // set body
            if (this.mInfo.getBody() != null &&
                    this.mConnection instanceof HttpEntityEnclosingRequest) {
                ((HttpEntityEnclosingRequest) this.mConnection).setEntity(this.mInfo.getBody());
            }

            // fetch data
            this.mClient = new DefaultHttpClient();
            // Blocks this worker thread until the response headers arrive or an exception is
            // thrown.
            HttpResponse result = mClient.execute((HttpUriRequest) this.mConnection);

            // check if connection has been canceled by user
            if (this.isCancelled()) {
                // Cancelling during execute discards the response and closes the client's
                // connections instead of processing them.
                this.mClient.getConnectionManager().shutdown();
                this.mClient = null;
                data = new Object[] { Status.error, "AsyncConnection.doInBackground() :: Connection canceled by user by calling cancel()" };
            } else {
                // process result
                data = this.processResult(result);
            }

        } catch (OutOfMemoryError err) {
            // Caught before Throwable so memory exhaustion gets its own status and the
            // out-of-memory message.
            data = new Object[] { Status.memoryError, this.getNetworkError(err), err };
        } catch (IllegalArgumentException err) {
            // An IllegalArgumentException, for example from a malformed URL, is reported as a
            // result with a null response rather than as an error, with the exception in the third
            // slot.
            data = new Object[] { Status.result, null, err };
        } catch (Throwable t) {
            data = new Object[] { Status.error, this.getNetworkError(t), t };
        }

        return data;
    }
    //endregion

    //region onProgressUpdate
    @Override
    protected void onProgressUpdate(Object... pArgs) {
        // manage update by yourself
    }
    //endregion

    //region processResult
    protected synchronized Object[] processResult(HttpResponse pResult) {
        // Synchronized hook that a subclass can override to parse the response on the worker
        // thread; the default wraps it unchanged.
        return new Object[] { Status.result, pResult };
    }
    //endregion

    //region onPostExecute
    /***************************************
    * Override AsyncTask.onPostExecute
    ***************************************/
    @Override
    protected void onPostExecute(Object[] pArgs)
    {

    }
    //endregion

    //region getNetworkError
    /***************************************
     * getNetworkError. Translates network error to human readable string.
     *
     * @param t
     *            Throwable
     * @return error message, or null if the error is not recognized
     */
    private String getNetworkError(Throwable t) {
        // Stays null for any throwable not matched below, so callers must accept a null message.
        String result = null;
        MainActivity activity = MainActivity.getInstance();

        // Checked before IOException because UnknownHostException is a subclass of it and needs
        // the connectivity-based split.
        if (t instanceof UnknownHostException) {
            ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network means the device is offline; a connected network means the host
            // itself could not be resolved.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null)
                result = activity.getString(R.string.main_error_network_down);
            else if (cm.getActiveNetworkInfo().isConnected())
                result = activity.getString(R.string.main_error_host_down);
            else
                result = activity.getString(R.string.main_error_network_down);
        } else if (t instanceof ClientProtocolException) {
            // Also precedes the IOException branch since ClientProtocolException extends
            // IOException.
            result = activity.getString(R.string.main_error_exception_client_protocol);
        } else if (t instanceof java.lang.IllegalStateException) {
            result = activity.getString(R.string.main_error_exception_illegal_state);
        } else if (t instanceof IOException) {
            result = activity.getString(R.string.main_error_exception_io);
        } else if (t instanceof OutOfMemoryError) {
            result = activity.getString(R.string.main_error_exception_out_of_memory);
        }

        return result;
    }
    //endregion
}
//endregion
