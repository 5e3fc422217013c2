/*
 * Binds the language choices to a RecyclerView using a row layout chosen by the caller, and marks
 * the row whose position equals the static selectedPosition. A tap stores the row's current
 * adapter position there, redraws the whole list so the old mark clears and the new one shows, and
 * then tells the listener. Because selectedPosition is static, it outlives this adapter and
 * carries over to any new one, so the screen reads or presets it directly.
 */
package app.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.listener.ItemClickListener;
import com.zenvotec.businesswhatsapp.R;
import model.LanguageItem;

/**
 * The language list: flag, name and text of each language, the selected row marked. A tap selects
 * the row and tells the listener.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {
    /** Position of the selected row, shared with the screen; -1 means none. */
    public static int selectedPosition = -1;

    private final Context context;
    private final ArrayList<LanguageItem> languageItems;
    private final ItemClickListener listener;
    /**
     * Any layout passed here must contain mImgFlag, mTvLanguageName, mTvLanguageText and
     * mImgSelected, which LanguageHolder looks up.
     */
    private final int layoutId;

    public LanguageAdapter(Context context, ArrayList<LanguageItem> languageItems, ItemClickListener listener,
                           @LayoutRes int layoutId) {
        this.context = context;
        this.languageItems = languageItems;
        this.listener = listener;
        this.layoutId = layoutId;
    }

    @NonNull
    @Override
    public LanguageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LanguageHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageHolder holder, int position) {
        LanguageItem item = languageItems.get(position);
        holder.flag.setImageResource(item.getFlag());
        holder.name.setText(item.getLanguageName());
        holder.text.setText(item.getLanguageText());
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        // INVISIBLE rather than GONE keeps the check's space in every row, so the rows don't shift
        // when the mark moves.
        holder.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind time, so a row that
            // moved since binding reports where it is now; NO_POSITION means the row is being
            // removed, and the tap is dropped.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            selectedPosition = pos;
            // A full refresh is needed because the previously selected row, wherever it is, must
            // be rebound to hide its mark.
            notifyDataSetChanged();
            listener.onItemClick(v, pos);
        });
    }

    @Override
    public int getItemCount() {
        return languageItems.size();
    }

    static class LanguageHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;
        final TextView text;
        final ImageView check;

        LanguageHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.mImgFlag);
            name = itemView.findViewById(R.id.mTvLanguageName);
            text = itemView.findViewById(R.id.mTvLanguageText);
            check = itemView.findViewById(R.id.mImgSelected);
        }
    }
}
