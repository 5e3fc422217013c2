/*
 * Contract by which a list adapter reports row taps to the screen that hosts it.
 */
package app.listener;

import android.view.View;

/**
 * Taps and long presses on a list item, with the item's adapter position.
 */
public interface ItemClickListener {

    void onItemClick(View v, int position);

    void onItemLongClick(View v, int position);
}
