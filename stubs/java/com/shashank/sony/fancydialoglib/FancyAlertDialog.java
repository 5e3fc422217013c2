// Stand-in for FancyAlertDialog (not served here): a plain AlertDialog with a coloured title and two coloured buttons.
// Both caller generations are served: Builder(ctx) + FancyAlertDialogListener.OnClick() + build() (which shows),
// and Builder.with(ctx) + listeners given the Dialog + build().show().
package com.shashank.sony.fancydialoglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

public class FancyAlertDialog {
    private final AlertDialog dialog;

    /** The newer listener form: told which dialog's button was pressed. */
    public interface OnDialogClickListener {
        void onClick(Dialog dialog);
    }

    private FancyAlertDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** build() has shown the dialog already; showing it again changes nothing. */
    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveBtnText;
        private String negativeBtnText;
        private int backgroundColor = Color.DKGRAY;
        private int positiveBtnBackground;
        private int negativeBtnBackground;
        private boolean cancellable = true;
        private int icon;
        private OnDialogClickListener positiveListener;
        private OnDialogClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public static Builder with(Context context) {
            return new Builder(context);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            this.positiveBtnText = text;
            return this;
        }

        public Builder setPositiveBtnBackground(int color) {
            this.positiveBtnBackground = color;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            this.negativeBtnText = text;
            return this;
        }

        public Builder setNegativeBtnBackground(int color) {
            this.negativeBtnBackground = color;
            return this;
        }

        /** Plain dialogs open with the platform's animation. */
        public Builder setAnimation(Animation animation) {
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setIcon(int icon, Icon visibility) {
            this.icon = visibility == Icon.Visible ? icon : 0;
            return this;
        }

        public Builder OnPositiveClicked(OnDialogClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(OnDialogClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder OnPositiveClicked(FancyAlertDialogListener listener) {
            return OnPositiveClicked(dialog -> listener.OnClick());
        }

        public Builder OnNegativeClicked(FancyAlertDialogListener listener) {
            return OnNegativeClicked(dialog -> listener.OnClick());
        }

        public FancyAlertDialog build() {
            TextView header = new TextView(context);
            header.setText(title);
            header.setTextColor(Color.WHITE);
            header.setTextSize(18);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            header.setPadding(pad, pad, pad, pad);
            header.setBackgroundColor(backgroundColor);
            header.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setCustomTitle(header)
                    .setMessage(message)
                    .setCancelable(cancellable)
                    .setPositiveButton(positiveBtnText, null)
                    .setNegativeButton(negativeBtnText, null)
                    .create();
            alert.setOnShowListener(d -> {
                bind(alert, DialogInterface.BUTTON_POSITIVE, positiveBtnBackground, positiveListener);
                bind(alert, DialogInterface.BUTTON_NEGATIVE, negativeBtnBackground, negativeListener);
            });
            alert.show();
            return new FancyAlertDialog(alert);
        }

        /** Each button tells its listener, then closes the dialog. */
        private static void bind(AlertDialog alert, int which, int color, OnDialogClickListener listener) {
            Button button = alert.getButton(which);
            if (button == null) {
                return;
            }
            if (color != 0) {
                button.setBackgroundColor(color);
                button.setTextColor(Color.WHITE);
            }
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(alert);
                }
                alert.dismiss();
            });
        }
    }
}
