/*
 * Binds the fragment_choose_language layout into a holder with its progress bar and language list,
 * after confirming that both exist. inflate builds the view tree and hands it to bind, which
 * throws with the name of the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrebex.project.recyclerview.ZFragmentChooseLanguageRecyclerView;
import com.zalrebex.project.utils.ZProgressBar;

import androidx.viewbinding.ViewBindings;
import res.IdRes;
import res.LayoutRes;

public final class ChooseLanguageBinding {
    private final FrameLayout rootView;

    public final ZProgressBar progressBar;

    public final ZFragmentChooseLanguageRecyclerView recyclerViewLanguage;

    private ChooseLanguageBinding(FrameLayout rootView, ZProgressBar progressBar,
            ZFragmentChooseLanguageRecyclerView recyclerViewLanguage) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.recyclerViewLanguage = recyclerViewLanguage;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * This binding has no one-argument overload. A null parent is allowed only when attachToParent
     * is false, because addView is called on parent otherwise.
     */
    public static ChooseLanguageBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.fragment_choose_language, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ChooseLanguageBinding bind(View rootView) {
        // A missing view breaks out of the block with its id for the error below.
        int id;
        missingId: {
            // Checked first, so if both views are missing the error names progress_bar.
            id = IdRes.progress_bar;
            ZProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = IdRes.recicler_view_language;
            ZFragmentChooseLanguageRecyclerView recyclerViewLanguage = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewLanguage == null) {
                break missingId;
            }

            // Reached only when both lookups found a view. The cast requires the root to be a
            // FrameLayout.
            return new ChooseLanguageBinding((FrameLayout) rootView, progressBar,
                    recyclerViewLanguage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
