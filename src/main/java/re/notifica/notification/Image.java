/*
 * Shows a notification's content as swipeable pages. onCreateView inflates a layout holding a
 * ViewPager. Once the fragment is attached, it gives the pager an adapter that builds one
 * ImageFragment for each content entry of the inherited notification.
 */
package re.notifica.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import re.notifica.R;
import re.notifica.ui.ImageFragment;
import re.notifica.ui.NotificationFragment;

public class Image extends NotificationFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Image() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notificare_notification_image, container, false);

        final ViewPager pager = view.findViewById(R.id.pager);

        // The parent fragment manager is only available while the fragment is added, so the
        // adapter is set only in that case; otherwise the pager stays empty.
        if (isAdded()) {
            pager.setAdapter(new ImagePagerAdapter(getParentFragmentManager()));
        }

        return view;
    }

    public class ImagePagerAdapter extends FragmentPagerAdapter {
        ImagePagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the visible page is moved to the resumed state, and
            // neighbouring pages stay merely started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // One page per content entry of any type.
            return notification.getContent().size();
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment image = new ImageFragment();
            image.setContent(notification.getContent().get(position));

            return image;
        }
    }
}
