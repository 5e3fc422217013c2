// Stand-in for FancyAlertDialog's button listener (not served here): the older form, told only that its button was pressed.
package com.shashank.sony.fancydialoglib;

public interface FancyAlertDialogListener {
    void OnClick();
}
