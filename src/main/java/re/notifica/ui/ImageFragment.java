/*
 * Shows a single image from a notification content item. The content is given through setContent,
 * kept across recreation in the saved-instance bundle, and read when the view is built.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import re.notifica.model.NotificareContent;
import re.notifica.util.AssetLoader;

/**
 * A fragment that displays an image
 *
 */
public class ImageFragment extends Fragment {

    //region Fields
    private static final String SAVED_INSTANCE_CONTENT = "re.notifica.ui.fragment.Content";

    private NotificareContent content;
    //endregion

    //region Public methods

    public void setContent(final NotificareContent content) {
        this.content = content;
    }

    public NotificareContent getContent() {
        return content;
    }

    //endregion

    //region Fragment

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // Restores content after recreation, when the setter has not been called again on the
            // new instance.
            content = savedInstanceState.getParcelable(SAVED_INSTANCE_CONTENT);

        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {

        super.onSaveInstanceState(bundle);

        bundle.putParcelable(SAVED_INSTANCE_CONTENT, content);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        ImageView imageView = new ImageView(inflater.getContext());

        // Content must be set or restored before this runs, and its data must be a String, which
        // AssetLoader uses as the image source.
        AssetLoader.loadImage((String)getContent().getData(), imageView);

        return imageView;
    }

    //endregion

}
