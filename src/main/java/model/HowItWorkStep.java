package model;

import android.graphics.drawable.Drawable;

/**
 * One page of the "how it works" pager: a picture, a title and a description.
 */
public class HowItWorkStep {
    private final Drawable image;
    private final String title;
    private final String description;

    public HowItWorkStep(Drawable image, String title, String description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
