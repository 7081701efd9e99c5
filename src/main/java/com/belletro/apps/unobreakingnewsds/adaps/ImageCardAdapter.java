/*
 * Binds a list of Image items to a RecyclerView, where each item becomes an image card or an ad
 * card depending on its ad flag. The adapter reads the item count, the view type and the bound
 * values from the one list it was given, so addImages grows that list in place and redraws it.
 * Image cards load their picture through Picasso and get the pop-in animation, which is cleared
 * when a card leaves the window. Ad cards reuse VideoCardAdapter's AdViewHolder and request an ad
 * on every bind.
 */
package com.belletro.apps.unobreakingnewsds.adaps;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.model.Image;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists images and ad slots in one RecyclerView, like VideoCardAdapter.
 */
public class ImageCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed to the constructor is kept by reference, so addImages appends to the
     * caller's list as well.
     */
    private List<Image> mImages;
    private Activity mContextActivity;
    /**
     * There is one pop-in per adapter, so the highest animated position it tracks belongs to this
     * list alone.
     */
    private final CardPopIn mPopIn = new CardPopIn();

    public ImageCardAdapter(Activity activity, List<Image> images) {
        mImages = images;
        mContextActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 is an image card and type 1 an ad card, as getItemViewType gives them.
        if (viewType == 0) {
            return new ImageViewHolder(inflater.inflate(R.layout.image_card, parent, false));
        }
        return new VideoCardAdapter.AdViewHolder(inflater.inflate(R.layout.ad_card, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // An item with the ad flag set becomes view type 1, and anything else becomes view type 0.
        return mImages.get(position).isAd() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ImageViewHolder) {
            ImageViewHolder holder = (ImageViewHolder) viewHolder;
            Image image = mImages.get(position);
            holder.imageTitle.setText(image.getTitle());
            holder.imageDescription.setText(image.getDescription());
            Picasso.with(mContextActivity)
                    .load(image.getPictureURL())
                    .into(holder.imagePicture);
            // Only a position past the highest one animated so far gets the pop-in, so a card
            // bound again while scrolling back up does not replay it.
            mPopIn.animate(mContextActivity, holder.container, position);
        } else if (viewHolder instanceof VideoCardAdapter.AdViewHolder) {
            NativeExpressAdView adView = ((VideoCardAdapter.AdViewHolder) viewHolder).adView;
            // A new request is built on each bind, so a recycled ad card asks for an ad every time
            // it is shown.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // This stops a pop-in that is still running when the card scrolls out. Ad cards are never
        // animated, so they are skipped.
        if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).container.clearAnimation();
        }
    }

    /**
     * Items are appended as given and the whole list is redrawn.
     */
    public void addImages(List<Image> images) {
        mImages.addAll(images);
        notifyDataSetChanged();
    }

    /**
     * The card's views are found once, when the holder is made, so a bind only sets their content.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        TextView imageTitle, imageDescription;
        ImageView imagePicture;
        CardView container;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageTitle = (TextView) itemView.findViewById(R.id.image_title);
            imageDescription = (TextView) itemView.findViewById(R.id.image_description);
            imagePicture = (ImageView) itemView.findViewById(R.id.image_picture);
            container = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
