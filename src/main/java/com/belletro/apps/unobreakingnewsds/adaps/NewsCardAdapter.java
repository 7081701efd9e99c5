/*
 * Binds a list of News items to a RecyclerView as news cards or ad cards, chosen for each item by
 * its ad flag. The adapter reads from the list it was given and appends to that same list, and
 * addNews redraws every row after an append. A news card shows the title, date, description and a
 * picture loaded through Picasso. It animates in through a CardPopIn shared by all of this
 * adapter's cards and opens the article link when tapped. Ad cards reuse VideoCardAdapter's
 * AdViewHolder and request an ad at each bind.
 */
package com.belletro.apps.unobreakingnewsds.adaps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.model.News;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists news and ad slots in one RecyclerView, like VideoCardAdapter. The date comes already
 * formatted from NewsFetcherModule.
 */
public class NewsCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, so addNews changes it too.
     */
    private List<News> mNews;
    private Activity mContextActivity;
    /**
     * All cards of this adapter share it, so it tracks the highest position animated in this list
     * only.
     */
    private final CardPopIn mPopIn = new CardPopIn();

    public NewsCardAdapter(Activity activity, List<News> news) {
        mNews = news;
        mContextActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 is a news card and type 1 an ad card, as getItemViewType gives them.
        if (viewType == 0) {
            return new NewsViewHolder(inflater.inflate(R.layout.news_card, parent, false));
        }
        return new VideoCardAdapter.AdViewHolder(inflater.inflate(R.layout.ad_card, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // The ad flag gives view type 1 and its absence gives 0, which is how onCreateViewHolder
        // picks the layout.
        return mNews.get(position).isAd() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof NewsViewHolder) {
            NewsViewHolder holder = (NewsViewHolder) viewHolder;
            // This is final so that the click listener below captures the item of this particular
            // bind.
            final News news = mNews.get(position);
            holder.newsTitle.setText(news.getTitle());
            holder.newsDate.setText(news.getDate());
            holder.newsDescription.setText(news.getDescription());
            Picasso.with(mContextActivity)
                    .load(news.getPictureURL())
                    .into(holder.newsPicture);

            // Cards at positions not yet passed animate in, staggered when several are bound in
            // quick succession. Cards bound again further up show without animation.
            mPopIn.animate(mContextActivity, holder.container, position);
            // Each bind sets a new listener that replaces the one from the card's previous item,
            // so a recycled card opens its current article.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the article's link with ACTION_VIEW, as a video card opens its video.
                    mContextActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(news.getNewsURL())));
                }
            });
        } else if (viewHolder instanceof VideoCardAdapter.AdViewHolder) {
            NativeExpressAdView adView = ((VideoCardAdapter.AdViewHolder) viewHolder).adView;
            // A new request is built for every bind, so an ad card loads again each time it is
            // bound.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public int getItemCount() {
        return mNews.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // This clears any pop-in still running when a news card leaves the window. Ad cards have
        // none to clear.
        if (holder instanceof NewsViewHolder) {
            ((NewsViewHolder) holder).container.clearAnimation();
        }
    }

    /**
     * Items are appended as given and the whole list is redrawn.
     */
    public void addNews(List<News> news) {
        // Nothing is deduplicated, so an item given twice shows twice. notifyDataSetChanged makes
        // every row rebind, not only the new ones.
        mNews.addAll(news);
        notifyDataSetChanged();
    }

    /**
     * Holds the news card's views, which are looked up once when the holder is created.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView newsTitle, newsDate, newsDescription;
        ImageView newsPicture;
        CardView container;

        NewsViewHolder(View itemView) {
            super(itemView);
            newsTitle = (TextView) itemView.findViewById(R.id.news_title);
            newsDate = (TextView) itemView.findViewById(R.id.news_date);
            newsDescription = (TextView) itemView.findViewById(R.id.news_description);
            newsPicture = (ImageView) itemView.findViewById(R.id.news_picture);
            container = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
