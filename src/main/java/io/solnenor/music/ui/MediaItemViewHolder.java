/*
 * Builds or reuses one row view of the media list and fills it for one of the STATE_* values,
 * keeping the row's child views in a holder stored as the view's tag. A second tag holds the last
 * state applied to the row, so the icon and background are rebuilt only when that state changes,
 * while title, subtitle and thumbnail are set on every call. Ad rows load a native express ad, and
 * its callbacks compare the holder's stored position with their own so that a row recycled for
 * another item is left alone. The two tint lists are static, created once from the first activity
 * that asks and shared by every row.
 */
package io.solnenor.music.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import io.solnenor.music.R;
import io.solnenor.music.UAMPApplication;

import java.io.File;

public class MediaItemViewHolder {

    static final int STATE_INVALID = -1;
    static final int STATE_NONE = 0;
    static final int STATE_PLAYABLE = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_EDITING = 4;
    static final int STATE_ADS = 5;

    ImageView mImageView;
    ImageView mImageDisc;
    TextView mTitleView;
    TextView mDescriptionView;
    View mView;
    View mAds;

    private static ColorStateList sColorStatePlaying;
    private static ColorStateList sColorStateNotPlaying;

    /**
     * Position of the item last bound to this holder; the ad callbacks read it after loading
     * finishes, so it must be set before the ad is requested.
     */
    private int pos;

    static View setupView(Activity activity, View convertView, ViewGroup parent,
            MediaDescriptionCompat description, final int state, final int pos) {

        // The tint lists are created lazily, and only the first call pays for it.
        if (sColorStateNotPlaying == null || sColorStatePlaying == null) {
            initializeColorStateLists(activity);
        }

        MediaItemViewHolder holder;
        // Starts at STATE_INVALID so that a freshly inflated view goes through the state switch
        // for every state other than STATE_INVALID.
        Integer cachedState = STATE_INVALID;
        final MediaItemViewHolder finalHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                .inflate(R.layout.media_list_item, parent, false);
            holder = new MediaItemViewHolder();
            holder.mImageView = convertView.findViewById(R.id.play_eq);
            holder.mImageDisc = convertView.findViewById(R.id.play_thumb);
            holder.mTitleView = convertView.findViewById(R.id.title);
            holder.mDescriptionView = convertView.findViewById(R.id.description);
            holder.mAds = convertView.findViewById(R.id.adView);
            holder.mView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (MediaItemViewHolder) convertView.getTag();
            // Is null when this view has never gone through the state switch, such as a view only
            // ever used for ads, and null forces the switch below.
            cachedState = (Integer) convertView.getTag(R.id.tag_mediaitem_state_cache);
        }
        finalHolder = holder;

        holder.pos = pos;
        // Ad rows never write the state cache tag, so a row later reused for a media item keeps
        // whatever state was cached before.
        if (state == STATE_ADS) {
            final NativeExpressAdView mAdView = (NativeExpressAdView) holder.mAds;
            AdRequest adRequest = new AdRequest.Builder()
                                               .addTestDevice("x955DB2C5038C37E9A8EF5C8AE4A90847")
                                               .build();

            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // On failure the whole row is hidden, unless the holder has since been reused
                    // for another row.
                    if (finalHolder.pos == pos) {
                        finalHolder.mView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    // The view may have been recycled for another position meanwhile
                    if (state == STATE_ADS && finalHolder.pos == pos) {
                        mAdView.setVisibility(View.VISIBLE);
                        finalHolder.mTitleView.setVisibility(View.INVISIBLE);
                        finalHolder.mDescriptionView.setVisibility(View.INVISIBLE);
                        finalHolder.mImageView.setVisibility(View.INVISIBLE);
                        finalHolder.mImageDisc.setVisibility(View.INVISIBLE);
                    }
                    super.onAdLoaded();
                }
            });
        } else {

            // A recycled view may have been hidden by a failed ad or shown an ad, so visibility is
            // reset before the row is filled.
            holder.mView.setVisibility(View.VISIBLE);
            holder.mAds.setVisibility(View.GONE);

            holder.mTitleView.setVisibility(View.VISIBLE);
            holder.mDescriptionView.setVisibility(View.VISIBLE);
            // Only playable, playing, paused and editing rows show the icon; the switch below may
            // set it to GONE instead when the state changed.
            holder.mImageView.setVisibility((state == STATE_PLAYABLE || state == STATE_PLAYING
                || state == STATE_PAUSED || state == STATE_EDITING) ? View.VISIBLE: View.INVISIBLE);

            holder.mImageDisc.setVisibility(View.VISIBLE);

            holder.mTitleView.setText(description.getTitle());
            holder.mDescriptionView.setText(description.getSubtitle());
            // In editing mode the thumbnail is left as it was; otherwise any earlier load into
            // this recycled view is cancelled, so a slow image cannot land on the wrong row.
            if (state != STATE_EDITING && holder.mImageDisc != null) {
                Picasso.with(UAMPApplication.getInstance().getContext()).cancelRequest(
                    holder.mImageDisc);
                if (description.getIconUri() != null) {
                    // The icon URI's string form is used as a file path, with the default
                    // thumbnail shown while it loads.
                    Picasso.with(UAMPApplication.getInstance().getContext())
                           .load(new File(String.valueOf(description.getIconUri())))
                           .placeholder(R.drawable.thumbs)
                           .into(holder.mImageDisc);
                } else {
                    Picasso.with(UAMPApplication.getInstance().getContext())
                           .load(R.drawable.thumbs)
                           .placeholder(R.drawable.thumbs)
                           .into(holder.mImageDisc);
                }
            }

            // If the state of convertView is different, we need to adapt the view to the
            // new state.
            if (cachedState == null || cachedState != state) {
                switch (state) {
                    case STATE_PLAYABLE:
                        // Playable rows get the play arrow tinted with the not-playing colour and
                        // lose any highlight background.
                        Drawable pauseDrawable = ContextCompat
                                .getDrawable(activity, R.drawable.ic_play_arrow_black_36dp);
                        DrawableCompat.setTintList(pauseDrawable,
                                sColorStateNotPlaying);
                        holder.mImageView.setImageDrawable(pauseDrawable);
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mView.setBackgroundResource(0);
                        break;
                    case STATE_PLAYING:
                        // The cast requires this drawable resource to be an animation list; the
                        // animation is started only after it is attached to the image view.
                        AnimationDrawable animation = (AnimationDrawable) ContextCompat
                                .getDrawable(activity, R.drawable.ic_equalizer_white_36dp);
                        DrawableCompat.setTintList(animation, sColorStatePlaying);
                        holder.mImageView.setImageDrawable(animation);
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mView.setBackgroundColor(ContextCompat
                                .getColor(activity, R.color.colorSelected));
                        animation.start();
                        break;
                    // Paused rows keep the selected background but show a static equalizer icon
                    // instead of the animation.
                    case STATE_PAUSED:
                        Drawable playDrawable = ContextCompat
                                .getDrawable(activity, R.drawable.ic_equalizer1_white_36dp);
                        DrawableCompat.setTintList(playDrawable, sColorStatePlaying);
                        holder.mImageView.setImageDrawable(playDrawable);
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mView.setBackgroundColor(ContextCompat
                                .getColor(activity, R.color.colorSelected));
                        break;
                    // Editing rows get the delete icon; the background is not changed here.
                    case STATE_EDITING:
                        Drawable deleteDrawable = ContextCompat
                            .getDrawable(activity, R.drawable.ic_delete_white_24dp);
                        DrawableCompat.setTintList(deleteDrawable, sColorStatePlaying);
                        holder.mImageView.setImageDrawable(deleteDrawable);
                        holder.mImageView.setVisibility(View.VISIBLE);
                        break;
                    // Any other state hides the icon entirely and clears the background.
                    default:
                        holder.mImageView.setVisibility(View.GONE);
                        holder.mView.setBackgroundResource(0);
                }
                // Records the state just applied, so the next bind with the same state can skip
                // the switch.
                convertView.setTag(R.id.tag_mediaitem_state_cache, state);
            }
        }
        return convertView;
    }

    /**
     * Both lists hold a single colour, so the icon tint is the same in every view state.
     */
    private static void initializeColorStateLists(Context ctx) {
        sColorStateNotPlaying = ColorStateList.valueOf(ctx.getResources().getColor(
                R.color.media_item_icon_not_playing));
        sColorStatePlaying = ColorStateList.valueOf(ctx.getResources().getColor(
                R.color.media_item_icon_playing));
    }
}
