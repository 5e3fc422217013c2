/*
 * Shows a user's posts from a JSON array, one caption and one report button per row. Tapping
 * report writes the post's id into the static selectedPostId and opens ReasonSelector with the
 * activity as listener. The hosting activity must therefore implement ReasonSelectListener and
 * read selectedPostId when the reason arrives.
 */
package com.zenvotec.businesswhatsapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.ReasonSelector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's posts. The list is the caller's array, read at bind time, so posts appended to it
 * show after notifyDataSetChanged. Reporting a post keeps its id in selectedPostId and asks the
 * activity, which listens for the reason, to pick one.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostHolder> {

    /**
     * Static, so it outlives the adapter; it holds the id of the post whose report was tapped last
     * until the next tap.
     */
    public static String selectedPostId;

    private final Activity activity;
    private final JSONArray posts;

    public PostsAdapter(Activity activity, JSONArray posts, String userId) {
        this.activity = activity;
        this.posts = posts;
    }

    @NonNull
    @Override
    public PostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostHolder(LayoutInflater.from(activity).inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PostHolder holder, int position) {
        final JSONObject post = posts.optJSONObject(position);
        holder.caption.setText(post.optString("caption"));
        holder.report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id comes from the post bound now, and each bind replaces the listener, so a
                // recycled row reports the post it currently shows.
                selectedPostId = post.optString("id");
                // The cast throws at tap time unless the hosting activity implements
                // ReasonSelectListener.
                ReasonSelector.show(activity, (ReasonSelector.ReasonSelectListener) activity);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read live from the shared array, so posts appended to it count after a notify.
        return posts.length();
    }

    static class PostHolder extends RecyclerView.ViewHolder {
        final TextView caption, report;

        PostHolder(View itemView) {
            super(itemView);
            caption = itemView.findViewById(R.id.tv_post_caption);
            report = itemView.findViewById(R.id.tv_report);
        }
    }
}
