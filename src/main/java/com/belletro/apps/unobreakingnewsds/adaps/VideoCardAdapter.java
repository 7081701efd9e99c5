/*
 * Binds a list of Video items to RecyclerView cards: items flagged as ads get an ad card, and the
 * rest get a video card. getItemViewType turns the flag into type 1 or 0, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then fills the holder. A video card shows a
 * title, a shortened date, an optional description and a picture, and opens the video's watch URL
 * when tapped. An ad card loads a new ad request. addVideos appends to the same list the adapter
 * was given and redraws every row.
 */
package com.belletro.apps.unobreakingnewsds.adaps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.model.Video;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VideoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so addVideos appends to the caller's own list; every position lookup
     * reads it, so it also decides which rows are ads.
     */
    private List<Video> mVideos;
    /**
     * The video id is appended directly after this prefix to form the link opened on tap.
     */
    private final static String youtubeUrl = "https://www.youtube.com/watch?v=";
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mHourFormat;
    private SimpleDateFormat fullFormat;
    private Activity mContextActivity;
    private final CardPopIn mPopIn = new CardPopIn();
    AdRequest request;

    public VideoCardAdapter(Activity activity, List<Video> videos) {
        mVideos = videos;
        mContextActivity = activity;
        // Both short formats use the device's default time zone: mHourFormat gives 24-hour hours
        // and minutes for today's videos, and mDateFormat gives an abbreviated month and day for
        // older ones.
        mDateFormat = new SimpleDateFormat("MMM d");
        mHourFormat = new SimpleDateFormat("HH:mm");
        // The quoted 'Z' is literal text, so no zone is parsed. The timestamp is UTC, which the
        // format is set to.
        fullFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fullFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        request = new AdRequest.Builder()
                .addTestDevice("0B8AF1DC1AC46773A3BA3AA7702618D8")
                .build();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        // Only type 0 gets the video layout; every other type, which getItemViewType produces only
        // as 1 for ads, gets the ad layout.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.video_card, parent, false);
            holder = new VideoViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_card, parent, false);
            holder = new AdViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        Video vid = mVideos.get(position);
        // 1 marks an ad slot and 0 a video; onCreateViewHolder and the instanceof checks in
        // onBindViewHolder depend on this pair.
        return vid.isAd() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The holder's class picks the branch, so this relies on the view type having produced the
        // matching holder for this position.
        if (viewHolder instanceof VideoViewHolder) {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;
            String simpleDate;
            String fullDate = mVideos.get(position).getDate();
            try {
                // Today's videos show only the time and older ones show month and day; a string
                // the full format can't parse is shown as received.
                Date d = fullFormat.parse(fullDate);
                // DateUtils.isToday compares against the current day in the device's time zone,
                // while the parse above read the string as UTC.
                if (DateUtils.isToday(d.getTime())) {
                    simpleDate = mHourFormat.format(d);
                } else {
                    simpleDate = mDateFormat.format(d);
                }
            } catch (ParseException e) {
                simpleDate = fullDate;
            }
            holder.videoTitle.setText(mVideos.get(position).getTitle());
            holder.videoDate.setText(simpleDate);
            String desc = mVideos.get(position).getDescription();
            if (desc != null && !desc.isEmpty()) {
                holder.videoDescription.setText(desc);
                // A recycled holder may have had its description hidden
                holder.videoDescription.setVisibility(View.VISIBLE);
            } else {
                holder.videoDescription.setText("");
                holder.videoDescription.setVisibility(View.GONE);
            }
            // Picasso fetches the picture in the background and sets it on the image view when it
            // arrives.
            Picasso.with(mContextActivity)
                    .load(mVideos.get(position).getPictureURL())
                    .into(holder.videoPicture);

            setAnimation(holder.container, position);
            // Each bind replaces the card's click listener, so a recycled card opens the video for
            // the position it was last bound to.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on the watch URL lets the system choose an app or browser to
                    // open the video.
                    mContextActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(youtubeUrl + mVideos.get(position).getVideoId())));
                }
            });
        } else if (viewHolder instanceof AdViewHolder) {
            NativeExpressAdView adView = ((AdViewHolder) viewHolder).adView;
            // Every bind of an ad card builds its own request and loads a fresh ad into the
            // holder's view.
            AdRequest request = new AdRequest.Builder()
                .build();
            adView.loadAd(request);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops any running animation on a video card leaving the screen, so the card is not
        // reused mid-animation.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).clearAnimation();
        }
    }

    /**
     * Appends the batch exactly as given, with no ad slots inserted, then redraws all rows.
     */
    public void addVideos(List<Video> videos) {
        mVideos.addAll(videos);
        notifyDataSetChanged();
    }

    private void setAnimation(View viewToAnimate, int position) {
        mPopIn.animate(mContextActivity, viewToAnimate, position);
    }

    /**
     * Looks up the card's views once per inflated layout so that binding doesn't search the view
     * tree each time.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView videoTitle, videoDate, videoDescription;
        ImageView videoPicture;
        CardView container;

        VideoViewHolder(View itemView) {
            super(itemView);

            videoTitle = (TextView) itemView.findViewById(R.id.video_title);
            videoDate = (TextView) itemView.findViewById(R.id.video_date);
            videoDescription = (TextView) itemView.findViewById(R.id.video_description);
            videoPicture = (ImageView) itemView.findViewById(R.id.video_picture);
            container = (CardView) itemView.findViewById(R.id.card_view);
        }

        public void clearAnimation() {
            container.clearAnimation();
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdView adView;
        CardView container;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.ad_view);
            container = (CardView) itemView.findViewById(R.id.card_view);
        }
        public void clearAnimation() {
            container.clearAnimation();
        }
    }
}
