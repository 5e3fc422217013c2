/*
 * Shows current statuses as a grid of square tiles, with one view type for both File and Uri
 * items. Each bind loads a Glide thumbnail and shows the selection overlay when the position is in
 * selectedPositions. It also shows a play icon for video, no icon for images, or a music icon with
 * a duration for anything else. Taps and long presses go to the ItemClickListener with the bound
 * position. The adapter keeps no selection logic of its own, so the caller edits selectedPositions
 * and then notifies.
 */
package app.pager;

import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Integer> selectedPositions;
    /**
     * The constructor copies the given list, but updateItems stores the caller's list itself.
     * After that call, outside changes to the list show here.
     */
    public List<Object> items;
    private AppCompatActivity activity;
    /**
     * May be null; both click handlers check it before calling.
     */
    private app.listener.ItemClickListener listener;
    private int itemViewType = 0;

    public StatusAdapter(AppCompatActivity activity, List<Object> items, app.listener.ItemClickListener listener) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.items.addAll(items);
        selectedPositions = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0, so every row uses the same layout and holder.
        return this.itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Guards against a position past the end after the list has been swapped.
        if (position < this.items.size()) {

            Object item = this.items.get(position);

            StatusHolder mHolder = (StatusHolder) holder;

            // position is captured when the row is bound, and the listener gets that index
            // together with the clicked view.
            mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StatusFileUtil.disableClickTemporarily(v);
                    if (listener != null) listener.onItemClick(v, position);
                }
            });

            // Returning true consumes the long press, so the click handler does not also fire.
            mHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onItemLongClick(v, position);
                    return true;
                }
            });
            // Made visible again on every bind.
            mHolder.squareCard.setVisibility(View.VISIBLE);

            // Set for items that are neither image nor video and show a duration.
            boolean showDuration = false;

            if (item instanceof File) {
                File file = (File) item;
                // Files are wrapped in a file URI and decoded to at most 200x200 in RGB_565, which
                // uses half the bytes per pixel of ARGB_8888.
                Glide.with(this.activity)
                        .load(Uri.fromFile(file))
                        .override(200, 200)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .into(mHolder.mainImage);

                // Video is checked first, then images, which get no icon. Any other file has its
                // duration read and shown as "first:second" from the pair that formatDuration
                // returns.
                if (FileChecks.isVideoFile(file)) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.ic_play_round));

                } else if (FileChecks.isImageFile(file) || FileChecks.isVideoFile(file)) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.GONE);
                } else {
                    int duration = (int) StatusFileUtil.getVideoDuration(file.getAbsolutePath());
                    Pair<String, String> time = StatusFileUtil.formatDuration(duration);
                    mHolder.durationText.setText(time.first + ":" + time.second);
                    showDuration = true;
                }

            } else if (item instanceof Uri) {
                // Content URIs are loaded as given, and their type checks use the URI's path
                // component.
                Uri uri = (Uri) item;
                Glide.with(this.activity)
                        .load(uri)
                        .override(200, 200)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .into(mHolder.mainImage);

                if (FileChecks.isVideoPath(uri.getPath())) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play_round));

                } else if (FileChecks.isImagePath(uri.getPath()) || FileChecks.isVideoPath(uri.getPath())) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.GONE);
                } else {
                    // On failure the text is cleared, so a recycled holder does not show another
                    // row's duration. showDuration is set either way.
                    try {
                        int duration = StatusFileUtil.getMediaDuration(this.activity, uri);

                        Pair<String, String> time = StatusFileUtil.formatDuration(duration);
                        mHolder.durationText.setText(time.first + ":" + time.second);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHolder.durationText.setText("");
                    }
                    showDuration = true;
                }
            }

            // Items that are neither File nor Uri skip this styling and keep whatever the recycled
            // holder showed. Both branches set padding and radius so the styling resets: 1sdp
            // padding and an 8sdp radius for duration tiles, and none with 5sdp otherwise.
            if (item instanceof File || item instanceof Uri) {
                if (showDuration) {

                    mHolder.musicIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.durationText.setVisibility(View.VISIBLE);
                    mHolder.squareCard.setContentPadding((int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp));
                    mHolder.squareCard.setRadius((int) this.activity.getResources().getDimension(R.dimen._8sdp));
                } else {

                    mHolder.durationText.setVisibility(View.GONE);
                    mHolder.squareCard.setContentPadding(0, 0, 0, 0);
                    mHolder.squareCard.setRadius((int) this.activity.getResources().getDimension(R.dimen._5sdp));
                }
            }

            // Set in both directions, because holders are reused across positions.
            if (selectedPositions.contains(position))
                mHolder.selectionView.setVisibility(View.VISIBLE);
            else
                mHolder.selectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws every row, since no change range is known.
     */
    public void updateItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_all_status_list, parent, false);
        return new StatusHolder(view);
    }

    /**
     * Finds the row's views once per holder. mainLayout receives the clicks, and squareCard takes
     * the style changes.
     */
    public class StatusHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainLayout;
        CardView mainCard;
        ImageView mainImage;
        CardView selectionView;
        ImageView playIcon;
        TextView durationText;
        ImageView musicIcon;
        CardView squareCard;

        public StatusHolder(final View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.mLlMain);
            mainCard = itemView.findViewById(R.id.mCvMain);
            squareCard = itemView.findViewById(R.id.mCardSquare);
            mainImage = itemView.findViewById(R.id.mImgMainSquare);
            selectionView = itemView.findViewById(R.id.mViewSelection);
            playIcon = itemView.findViewById(R.id.mImgPlayIcon);
            musicIcon = itemView.findViewById(R.id.mImgMusic);
            durationText = itemView.findViewById(R.id.mTvDurationSquare);
        }
    }
}
