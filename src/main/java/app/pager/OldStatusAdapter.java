/*
 * Shows older statuses grouped by day. The constructor keeps only the File entries from the given
 * list. Before each file whose last-modified day differs from the file before it, it inserts a
 * String header made of a day count and the days-ago text; the first file is compared with the
 * current time. Header Strings get their own view type and layout. File and Uri rows show a square
 * thumbnail with icons, a duration for items that are neither image nor video, and a selection
 * overlay. Positions given to the listener and kept in selectedPositions index this mixed list,
 * headers included, not the list passed in.
 */
package app.pager;

import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.utils.DateUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OldStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Integer> selectedPositions;
    /**
     * Built fresh in the constructor from Files and header Strings; the caller's list is not kept.
     */
    public List<Object> items;
    private AppCompatActivity activity;
    private app.listener.ItemClickListener listener;
    /**
     * This type is used for File and Uri rows, and headerViewType for String headers. The two must
     * differ, because onCreateViewHolder and onBindViewHolder branch on them.
     */
    private int itemViewType = 0;
    private int headerViewType = 4;

    public OldStatusAdapter(AppCompatActivity activity, List<Object> items, app.listener.ItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.items = new ArrayList<>();
        selectedPositions = new ArrayList<>();

        String date = null;

        // Because this starts at the current time, the first file gets a header unless it was
        // modified today.
        Long previousDate = System.currentTimeMillis();

        long days = 0;

        // A header is added only when the day changes from the previous file's day. So a day gets
        // a single header only when all its files sit next to each other in the input. Entries
        // that are not File are dropped.
        for (Object object : items) {
            if (object instanceof File) {
                File file = (File) object;
                // A "days ago" header goes in front of every file that starts a new day.
                if (!DateUtils.isSameDay(new Date(previousDate), new Date(file.lastModified()))) {
                    try {
                        // Formatting to a date and parsing it back cuts both times to midnight in
                        // the default time zone. The count is therefore in calendar days, not
                        // elapsed 24-hour spans.
                        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                        Date thatDate = dateFormat.parse(dateFormat.format(new Date(file.lastModified())));
                        Date today = dateFormat.parse(dateFormat.format(new Date(System.currentTimeMillis())));

                        // abs keeps a future timestamp from giving a negative count. The count is
                        // rounded, as a day across a daylight-saving change has 23 or 25 hours.
                        long diff = Math.abs(today.getTime() - thatDate.getTime());

                        // Example: a file from 3 March 18:00 viewed on 5 March 09:00 gives
                        // midnights two days apart, so days is 2. Across a clock change the diff
                        // is 47 hours, and 47/24 still rounds to 2.
                        days = Math.round((double) diff / TimeUnit.DAYS.toMillis(1));


                        // The count is joined directly to the string resource, with nothing in
                        // between.
                        date = days + activity.getString(R.string.days_ago);


                        this.items.add(date);
                    } catch (Exception e) {
                        // If parsing fails, the header is skipped, but the file below is still
                        // added.
                        e.printStackTrace();
                    }

                }

                this.items.add(file);
                // Updated for every file, whether or not a header was added, so each file is
                // compared with the one just before it.
                previousDate = file.lastModified();
            }
        }

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Out-of-range positions fall back to the file type, so RecyclerView always gets a known type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= this.items.size() || position < 0) {
            return this.itemViewType;
        } else if (this.items.get(position) instanceof File) {
            return this.itemViewType;
        } else {
            return headerViewType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Branches on the holder's type rather than on the item; that type is the one
        // getItemViewType gave for this position.
        if (holder.getItemViewType() == headerViewType) {
            Object item = items.get(position);

            if (item instanceof String) {
                ((HeaderHolder) holder).headerText.setText((String) item);
            }
        } else if (position < this.items.size()) {

            Object item = this.items.get(position);

            OldStatusHolder mHolder = (OldStatusHolder) holder;

            // position is the index in the mixed list, header rows counted, as captured at bind
            // time.
            mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatusFileUtil.disableClickTemporarily(v);
                    if (listener != null) listener.onItemClick(v, position);
                }
            });

            mHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onItemLongClick(v, position);
                    return true;
                }
            });

            mHolder.squareCard.setVisibility(View.VISIBLE);

            // Set for items that are neither image nor video and show a duration.
            boolean showDuration = false;

            if (item instanceof File) {
                File file = (File) item;
                // Loads the File directly, decoded to at most 200x200 in RGB_565.
                Glide.with(this.activity)
                        .load(file)
                        .override(200, 200)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .into(mHolder.mainImage);

                // Video shows the play icon and images show no icon. Any other file has its
                // duration read and sets showDuration.
                if (FileChecks.isVideoFile(file)) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play_round));

                } else if (FileChecks.isImageFile(file) || FileChecks.isVideoFile(file)) {

                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.musicIcon.setVisibility(View.GONE);
                } else {
                    int duration = (int) StatusFileUtil.getVideoDuration(file.getAbsolutePath());
                    Pair<String, String> time = StatusFileUtil.formatDuration(duration);
                    mHolder.durationText.setText(time.first + ":" + time.second);
                    showDuration = true;
                }

            } else if (item instanceof Uri) {
                // The constructor never adds Uri items, so they only appear if the public items
                // list is changed from outside. Their type is judged from the URI's path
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

                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.musicIcon.setVisibility(View.GONE);
                } else {
                    // getMediaDuration is wrapped so that a failure only prints the exception.
                    // showDuration is still set, so the music icon and the duration view are
                    // shown.
                    try {
                        int duration = StatusFileUtil.getMediaDuration(this.activity, uri);
                        Pair<String, String> time = StatusFileUtil.formatDuration(duration);
                        mHolder.durationText.setText(time.first + ":" + time.second);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDuration = true;
                }
            }

            // For duration rows, the icons are set here rather than in the branches above. Both
            // branches set padding and radius, so a recycled card does not keep another row's
            // styling: 1sdp padding with an 8sdp radius for duration tiles, and none with 5sdp
            // otherwise.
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

            // Set in both directions on every bind, since holders are recycled between positions.
            if (selectedPositions.contains(position))
                mHolder.selectionView.setVisibility(View.VISIBLE);
            else
                mHolder.selectionView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers inflate a separate layout with the parent's context; every other type gets the
        // status row layout.
        if (viewType == headerViewType) {
            return new HeaderHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header, parent, false));
        }

        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_all_old_status_list, parent, false);
        return new OldStatusHolder(view);
    }

    /**
     * Caches the row's views once per holder. mainLayout carries the click handlers, and
     * squareCard takes the padding and radius changes.
     */
    public class OldStatusHolder extends RecyclerView.ViewHolder {

        LinearLayout mainLayout;
        CardView mainCard;
        ImageView mainImage;
        CardView selectionView;
        ImageView playIcon;
        TextView durationText;
        ImageView musicIcon;
        CardView squareCard;

        public OldStatusHolder(final View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.mLlMain);
            mainCard = itemView.findViewById(R.id.mCvMain);
            squareCard = itemView.findViewById(R.id.mCardSquare);
            mainImage = itemView.findViewById(R.id.mImgMainSquare);
            musicIcon = itemView.findViewById(R.id.mImgMusic);
            selectionView = itemView.findViewById(R.id.mViewSelection);
            playIcon = itemView.findViewById(R.id.mImgPlayIcon);
            durationText = itemView.findViewById(R.id.mTvDurationSquare);
        }
    }

    /**
     * Holds the single TextView that shows the header String.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        View itemView;

        HeaderHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            headerText = itemView.findViewById(R.id.header);

        }
    }
}
