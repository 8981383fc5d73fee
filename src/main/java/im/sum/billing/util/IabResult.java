/*
 * Pairs a numeric response code with a readable message built through IabHelper.getResponseDesc.
 * Only code zero counts as success.
 */
package im.sum.billing.util;

/**
 * Represents the result of an in-app billing operation:
 * a response code plus an optional message.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or whitespace-only message falls back to the code's description alone;
        // otherwise the description is appended, so "Bad key" becomes "Bad key (response:
        // <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
