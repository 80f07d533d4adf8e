package io.solnenor.music.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.solnenor.music.R;
import io.solnenor.music.event.SearchEvent;
import io.solnenor.music.event.SearchMenuVisibilityEvent;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Playlist;
import io.solnenor.music.model.orm.Song;
import io.solnenor.music.utils.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the children of one media id of the music service, one MediaItemViewHolder row each.
 */
public class MediaBrowserFragment extends Fragment {

    private String mMediaId;
    private CharSequence mTitle;
    private boolean mDeleteMode;
    private List<MediaItem> mChildren = new ArrayList<>();
    private String mKeyword;
    private BrowseAdapter mBrowserAdapter;

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                        @NonNull List<MediaItem> children) {
                    mChildren = children;
                    showChildren();
                    boolean songs = false;
                    for (MediaItem item : children) {
                        songs |= item.isPlayable();
                    }
                    EventBus.getDefault().post(new SearchMenuVisibilityEvent(songs));
                }
            };

    private final MediaControllerCompat.Callback mControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    mBrowserAdapter.notifyDataSetChanged();
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    mBrowserAdapter.notifyDataSetChanged();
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
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                MediaItem item = mBrowserAdapter.getItem(position);
                // Only a song goes into a playlist; the ad row has no item.
                boolean song = item != null && item.isPlayable();
                if (song) {
                    showAddToPlaylistDialog(
                            MediaIDHelper.extractMusicIDFromMediaID(item.getMediaId()));
                }
                return song;
            }
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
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
        EventBus.getDefault().unregister(this);
        getMediaBrowser().unsubscribe(mMediaId, mSubscriptionCallback);
        if (getController() != null) {
            getController().unregisterCallback(mControllerCallback);
        }
    }

    void onConnected() {
        if (isAdded()) {
            getController().registerCallback(mControllerCallback);
            subscribe();
        }
    }

    /** Asks the music service for the list, again if it was asked before. */
    private void subscribe() {
        getMediaBrowser().unsubscribe(mMediaId, mSubscriptionCallback);
        getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);
    }

    /** Shows the rows whose title holds the search keyword, then the ad row. */
    private void showChildren() {
        mBrowserAdapter.clear();
        for (MediaItem item : mChildren) {
            if (TextUtils.isEmpty(mKeyword) || String.valueOf(item.getDescription().getTitle())
                    .toLowerCase(Locale.getDefault())
                    .contains(mKeyword.toLowerCase(Locale.getDefault()))) {
                mBrowserAdapter.add(item);
            }
        }
        if (!mBrowserAdapter.isEmpty()) {
            mBrowserAdapter.add(null);
        }
    }

    @Subscribe
    public void onSearchEvent(SearchEvent event) {
        mKeyword = event.getKeyword();
        showChildren();
    }

    public void toggleDeleteMode() {
        mDeleteMode = !mDeleteMode;
        mBrowserAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(MediaItem item) {
        if (mDeleteMode) {
            // Delete mode lists playlists: the row's playlist goes with its songs' entries.
            String name = MediaIDHelper.getHierarchy(item.getMediaId())[1];
            for (Playlist playlist : Playlist.find(Playlist.class, "name = ?", name)) {
                Itemplaylist.deleteAll(Itemplaylist.class, "playlist = ?",
                        String.valueOf(playlist.getId()));
                playlist.delete();
            }
            subscribe();
        } else if (item.isBrowsable()) {
            getActivity().setTitle(item.getDescription().getTitle());
            ((MusicPlayerActivity) getActivity()).navigateToBrowser(item.getMediaId());
        } else {
            getController().getTransportControls().playFromMediaId(item.getMediaId(), null);
        }
    }

    private void showAddToPlaylistDialog(final String musicId) {
        final List<Playlist> playlists = Playlist.listAll(Playlist.class);
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getName());
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.browse_playlist)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position,
                            CharSequence text) {
                        new Itemplaylist(playlists.get(position),
                                Song.findById(Song.class, Long.valueOf(musicId))).save();
                    }
                })
                .show();
    }

    private MediaBrowserCompat getMediaBrowser() {
        return ((MusicPlayerActivity) getActivity()).getMediaBrowser();
    }

    private MediaControllerCompat getController() {
        return MediaControllerCompat.getMediaController(getActivity());
    }

    private int getState(MediaItem item) {
        if (mDeleteMode) {
            return MediaItemViewHolder.STATE_EDITING;
        }
        if (!item.isPlayable()) {
            return MediaItemViewHolder.STATE_NONE;
        }
        MediaMetadataCompat current = getController() == null ? null
                : getController().getMetadata();
        if (current != null && current.getDescription().getMediaId()
                .equals(MediaIDHelper.extractMusicIDFromMediaID(item.getMediaId()))) {
            PlaybackStateCompat state = getController().getPlaybackState();
            return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING
                    ? MediaItemViewHolder.STATE_PLAYING : MediaItemViewHolder.STATE_PAUSED;
        }
        return MediaItemViewHolder.STATE_PLAYABLE;
    }

    private class BrowseAdapter extends ArrayAdapter<MediaItem> {

        BrowseAdapter() {
            super(getActivity(), 0);
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = getItem(position);
            return item == null ? MediaItemViewHolder.setupView(getActivity(), convertView,
                    parent, null, MediaItemViewHolder.STATE_ADS, position)
                    : MediaItemViewHolder.setupView(getActivity(), convertView, parent,
                            item.getDescription(), getState(item), position);
        }
    }
}
