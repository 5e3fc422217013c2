/*
 * Shows downloaded files as a grid of tiles and opens them on tap. Only File entries in items are
 * bound: each gets a Glide thumbnail, a selection overlay when its position is in
 * selectedPositions, and either a play icon, no icon, or a music icon with a duration. While
 * selectionMode is set, taps go to the listener. Otherwise a tap starts an audio player, an image
 * and video viewer, or a system chooser, depending on the file type. Long presses always go to the
 * listener. The caller flips selectionMode and edits selectedPositions directly, and the overlay
 * only changes when a row is bound again, so a notify call must follow.
 */
package app.pager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
import com.zenvotec.businesswhatsapp.Activity.ShowImageVideoActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored as is, not copied, so later changes to it show here once the
     * adapter is notified. Entries that are not File count in getItemCount but bind nothing.
     */
    public List<Object> items;
    /**
     * Holds adapter positions whose rows show the selection overlay. It is read only during
     * binding, through contains.
     */
    public List<Integer> selectedPositions;
    /**
     * Read at tap time, not at bind time, so switching it changes tap behaviour at once, even for
     * rows not bound again.
     */
    public boolean selectionMode = false;
    private Activity activity;
    /**
     * Called with no null check in both the tap and long-press handlers, so a non-null listener
     * must be passed.
     */
    private OnItemActionListener listener;

    public DownloadAdapter(Activity activity, List<Object> items, OnItemActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.items = items;
        selectedPositions = new ArrayList<>();
    }

    /**
     * From API 24 on, returns a content URI from FileProvider with the authority package name plus
     * ".provider". That needs a matching provider in the manifest, and FileProvider throws
     * IllegalArgumentException for a file outside its configured paths. Older versions get a plain
     * file URI.
     */
    public static Uri getFileUri(Context context, File file) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Turns the path into a file URI only to pull out its extension, then maps that extension
     * through MimeTypeMap. For "/a/b/report.pdf", the extension "pdf" gives "application/pdf"; an
     * extension with no mapping gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Swaps the list reference and redraws every row, since no change range is known.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The id is just the position, so it moves with the row when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One constant type, so every row uses the layout from onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Guards against a position past the end of a list that was swapped or shrunk before the
        // rebind.
        if (position < this.items.size()) {

            Object item = this.items.get(position);

            if (item instanceof File) {

                final File file = (File) item;

                final DownloadHolder mHolder = (DownloadHolder) holder;

                if (mHolder.thumbnail != null) {
                    // Decodes at most 300x300 in RGB_565, which is 2 bytes per pixel: about 180 KB
                    // per thumbnail versus 360 KB in ARGB_8888. It skips the disk cache, so each
                    // bind decodes from the file again.
                    Glide.with(activity)
                            .asBitmap()
                            .load(Uri.fromFile(file))
                            .override(300, 300)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(mHolder.thumbnail);
                }

                // The position and file are captured at bind time, so the listener and the viewer
                // get the index this row had when it was last bound.
                mHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Runs before the branch, so it applies to selection taps and open taps
                        // alike.
                        StatusFileUtil.disableClickTemporarily(v);

                        // While selecting, a tap toggles the selection instead of opening the file.
                        if (selectionMode) {
                            listener.onItemClick(position, mHolder.rootView);
                        } else {

                            if (FileChecks.isAudioPath(file.getAbsolutePath())) {
                                try {
                                    // The player takes a list of paths, so a one-element list with
                                    // POSITION 0 starts it on this file. Any exception while
                                    // starting it is printed, and the tap does nothing else.
                                    ArrayList<String> musicFiles = new ArrayList<>();
                                    musicFiles.add(file.getPath());

                                    Intent audioPlay = new Intent(activity, AudioPlayerCustomActivity.class);
                                    audioPlay.putStringArrayListExtra("FILES_LIST", musicFiles);
                                    audioPlay.putExtra("IS_URI", false);
                                    audioPlay.putExtra("POSITION", 0);
                                    audioPlay.putExtra("IS_OLDER", true);
                                    audioPlay.putExtra("IS_FROM_DOWNLOAD", true);
                                    activity.startActivity(audioPlay);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (FileChecks.isImagePath(file.getAbsolutePath()) || FileChecks.isVideoPath(file.getAbsolutePath())) {
                                // Images and videos go to the in-app viewer, which gets both the
                                // adapter position and the file path.
                                Intent intent = new Intent(activity, ShowImageVideoActivity.class);
                                intent.putExtra("POSITION", position);
                                intent.putExtra("FILE_PATH", file.getPath());
                                activity.startActivity(intent);

                            } else {

                                // Any other file is handed to other apps through ACTION_VIEW, with
                                // a FileProvider content URI and a MIME type looked up from its
                                // extension.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        FileProvider.getUriForFile(
                                                activity, activity.getPackageName() + ".provider", new File(file.getAbsolutePath())),
                                        getMimeType(getFileUri(activity, new File(file.getAbsolutePath())).toString())
                                );
                                // setFlags replaces any earlier flags, which is why the read grant
                                // is added after it. The grant lets the chosen app open the
                                // content URI, and NO_HISTORY keeps that app's screen off the back
                                // stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    // A chooser is shown each time. If no app can handle the
                                    // intent, the ActivityNotFoundException is printed and nothing
                                    // opens.
                                    activity.startActivity(Intent.createChooser(intent, "Open File"));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                mHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press goes to the listener's onItemLongClick. Returning true consumes
                        // it, so the tap handler above does not also run when the finger lifts.
                        listener.onItemLongClick(position, mHolder.rootView);
                        return true;
                    }
                });

                // Set on every bind in both directions, because a recycled holder may still show
                // the overlay from another position.
                if (selectedPositions.contains(position))
                    mHolder.selectionView.setVisibility(View.VISIBLE);
                else
                    mHolder.selectionView.setVisibility(View.GONE);

                // Set for files that are neither image nor video and show a duration.
                boolean showDuration = false;

                // Video gets the play icon and images hide both icons. Every other file, audio
                // included, has its duration read and shows the music icon.
                if (FileChecks.isVideoFile(file)) {

                    mHolder.musicIcon.setVisibility(View.GONE);
                    mHolder.playIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play_round));
                } else if (FileChecks.isImageFile(file) || FileChecks.isVideoFile(file)) {
                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.musicIcon.setVisibility(View.GONE);
                } else {
                    // The duration is cast to int and passed to formatDuration, whose two parts
                    // are joined as "first:second".
                    int duration = (int) StatusFileUtil.getVideoDuration(file.getAbsolutePath());
                    Pair<String, String> time = StatusFileUtil.formatDuration(duration);
                    mHolder.durationText.setText(time.first + ":" + time.second);

                    mHolder.musicIcon.setVisibility(View.VISIBLE);
                    mHolder.playIcon.setVisibility(View.GONE);
                    showDuration = true;
                }

                // Both branches set visibility, padding and radius, so a recycled card never keeps
                // another row's look. Duration tiles get 1sdp padding and an 8sdp radius; others
                // get no padding and a 5sdp radius.
                if (showDuration) {

                    mHolder.durationText.setVisibility(View.VISIBLE);
                    mHolder.mainCard.setContentPadding((int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp), (int) this.activity.getResources().getDimension(R.dimen._1sdp));
                    mHolder.mainCard.setRadius((int) this.activity.getResources().getDimension(R.dimen._8sdp));
                } else {

                    mHolder.durationText.setVisibility(View.GONE);
                    mHolder.mainCard.setContentPadding(0, 0, 0, 0);
                    mHolder.mainCard.setRadius((int) this.activity.getResources().getDimension(R.dimen._5sdp));
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always creates a DownloadHolder, which matches the cast in onBindViewHolder.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_download_status, parent, false);
        return new DownloadHolder(view);
    }

    /**
     * The positions passed are adapter positions captured at bind time. The view is the row's
     * root, not the tapped thumbnail.
     */
    public interface OnItemActionListener {
        void onItemClick(int position, View view);

        void onItemLongClick(int position, View view);
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does no view search.
     * Click handlers are set on the thumbnail, not on the root.
     */
    public class DownloadHolder extends RecyclerView.ViewHolder {

        View rootView;
        CardView mainCard;
        ImageView thumbnail;
        CardView selectionView;
        ImageView playIcon;
        TextView durationText;
        ImageView musicIcon;

        public DownloadHolder(final View rootView) {
            super(rootView);
            this.rootView = rootView;
            mainCard = rootView.findViewById(R.id.mCvMain);
            thumbnail = rootView.findViewById(R.id.mImgMain);
            playIcon = rootView.findViewById(R.id.mImgPlayIcon);
            musicIcon = rootView.findViewById(R.id.mImgMusic);
            selectionView = rootView.findViewById(R.id.mViewSelection);
            durationText = rootView.findViewById(R.id.mTvDurationSquare);
        }
    }
}
