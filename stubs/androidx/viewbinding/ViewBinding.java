/*
 * Stand-in for androidx.viewbinding.ViewBinding (the androidx viewbinding library is not served here).
 * Only what the cropper's classes and the app's bindings use.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
