// Stand-in for FancyAlertDialog's Icon (not served here): whether the title shows the given icon.
package com.shashank.sony.fancydialoglib;

public enum Icon {
    Visible, Gone
}
