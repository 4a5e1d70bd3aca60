/*
 * Binds a Dialog to its owner activity and shows it only while that activity exists and is not
 * finishing, cancelling it otherwise. Each successful show sets the shared inAppMessageShown flag
 * in AppStateHolder to true.
 */
package app.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import app.config.AppStateHolder;

public class ActivityDialog extends Dialog {

    public ActivityDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    public ActivityDialog(Activity activity, int theme) {
        super(activity, theme);
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        if (getOwnerActivity() == null || getOwnerActivity().isFinishing()) {
            cancel();
        } else {
            super.show();
            AppStateHolder.Holder.INSTANCE.inAppMessageShown.getAndSet(true);
        }
    }
}
