package io.solnenor.music.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the children of one media id of the music service, one MediaItemViewHolder row each.
 */
public class MediaBrowserFragment extends Fragment {

    private String mMediaId;
    private CharSequence mTitle;
    private boolean mDeleteMode;
    private BrowseAdapter mBrowserAdapter;

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                        @NonNull List<MediaItem> children) {
                    mBrowserAdapter.clear();
                    mBrowserAdapter.addAll(children);
                }
            };

    public void setMediaId(String mediaId) {
        mMediaId = mediaId;
    }

    public String getMediaId() {
        return mMediaId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mBrowserAdapter = new BrowseAdapter();
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mBrowserAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(mBrowserAdapter.getItem(position));
            }
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getMediaBrowser().isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first level keeps the activity's title, every other the title of the row opened.
        if (mTitle == null) {
            mTitle = getActivity().getTitle();
        }
        getActivity().setTitle(mTitle);
    }

    @Override
    public void onStop() {
        super.onStop();
        getMediaBrowser().unsubscribe(mMediaId);
    }

    void onConnected() {
        if (isAdded()) {
            getMediaBrowser().unsubscribe(mMediaId);
            getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);
        }
    }

    public void toggleDeleteMode() {
        mDeleteMode = !mDeleteMode;
        mBrowserAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(MediaItem item) {
        if (item.isBrowsable()) {
            getActivity().setTitle(item.getDescription().getTitle());
            ((MusicPlayerActivity) getActivity()).navigateToBrowser(item.getMediaId());
        }
    }

    private MediaBrowserCompat getMediaBrowser() {
        return ((MusicPlayerActivity) getActivity()).getMediaBrowser();
    }

    private int getState(MediaItem item) {
        if (mDeleteMode) {
            return MediaItemViewHolder.STATE_EDITING;
        }
        return item.isPlayable() ? MediaItemViewHolder.STATE_PLAYABLE
                : MediaItemViewHolder.STATE_NONE;
    }

    private class BrowseAdapter extends ArrayAdapter<MediaItem> {

        BrowseAdapter() {
            super(getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = getItem(position);
            return MediaItemViewHolder.setupView(getActivity(), convertView, parent,
                    item.getDescription(), getState(item), position);
        }
    }
}
