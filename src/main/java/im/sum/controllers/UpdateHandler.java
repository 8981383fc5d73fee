/*
 * Records and checks one-time update codes as boolean flags in a private SharedPreferences file,
 * through a single lazily created instance. saveUpdateCode stores true under the code and returns
 * whether the write succeeded. checkUpdateCode returns false for any code that was never saved.
 */
package im.sum.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import im.sum.store.SUMApplication;

public class UpdateHandler {

    public static final String TAG = UpdateHandler.class.getName();
    SharedPreferences sp;

    private UpdateHandler() {
    }

    public static UpdateHandler getInstance() {
        return UpdateHandlerHolder.instance;
    }

    //	save name for action update code
    public boolean saveUpdateCode(String updateCode) {
        sp = SUMApplication.app().getSharedPreferences("UPDATE_CODE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(updateCode, true);
        // commit writes synchronously and returns false if the write fails, which becomes this
        // method's result.
        return editor.commit();
    }

    //check action update code
    public boolean checkUpdateCode(String updateCode) {
        sp = SUMApplication.app().getSharedPreferences("UPDATE_CODE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        return sp.getBoolean(updateCode, false);
    }

    /**
     * The holder idiom: the instance is built when getInstance first touches this class, and class
     * initialisation makes it exactly once.
     */
    private static class UpdateHandlerHolder {
        private static final UpdateHandler instance = new UpdateHandler();
    }
}
