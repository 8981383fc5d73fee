/*
 * Delivers NotifyArgument intents through a shared Context. Activity targets go to startActivity,
 * with the bundle as options when one is present; all other intents are broadcast. The context is
 * set by the static inject method, so inject must run before notify.
 */
package im.sum.event;

import android.content.Context;

import com.google.common.base.Preconditions;

import im.sum.utils.Log;

import javax.inject.Inject;

public class Notifier {

    Context context;
    private static Notifier instance;

    private Notifier() {
    }

    /**
     * Writes into the existing singleton, so getInstance() must have been called first; a null
     * context fails checkNotNull.
     */
    @Inject
    public static void inject(Context context) {
        Log.d("SUMApplication", "Notifier injected " + context);
        instance.context = Preconditions.checkNotNull(context);
    }

    /**
     * The singleton is created lazily on the first call.
     */
    public static Notifier getInstance() {
        if (instance == null)
            instance = new Notifier();
        return instance;
    }

    public void notify(NotifyArgument args) {
        if (args.isActivity()) {
            if (args.hasBundle())
                context.startActivity(args.getIntent(), args.getBundle());
            else
                context.startActivity(args.getIntent());
        } else {
            context.sendBroadcast(args.getIntent());
        }
    }
}
