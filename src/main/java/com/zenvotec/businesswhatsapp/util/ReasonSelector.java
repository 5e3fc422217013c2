/*
 * Shows the report reasons as a one-tap list dialog and passes the chosen index on.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A list dialog of ReportReasons.LIST; the index picked goes to the listener.
 */
public class ReasonSelector {

	public interface ReasonSelectListener {
		void onReasonSelected(int index);
	}

	public static void show(Context context, final ReasonSelectListener listener) {
		// Picking an item closes the dialog; which is the index in ReportReasons.LIST.
		new AlertDialog.Builder(context)
				.setTitle("Report")
				.setItems(ReportReasons.LIST, (dialog, which) -> listener.onReasonSelected(which))
				.show();
	}
}
