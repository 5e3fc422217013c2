// Stand-in for FancyAlertDialog's Animation (not served here): the dialog's entry animation.
package com.shashank.sony.fancydialoglib;

public enum Animation {
    POP, SIDE, SLIDE
}
