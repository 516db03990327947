/*
 * Stand-in for the AppIntro library's SliderPage (no androidx build of AppIntro with this class is
 * served): the content and colours of one intro slide.
 */
package com.github.paolorotolo.appintro.model;

public class SliderPage {

    String title;
    String description;
    int imageDrawable;
    int bgColor;
    int titleColor;
    int descColor;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setDescColor(int descColor) {
        this.descColor = descColor;
    }

    /** Hands the page to AppIntroFragment, which keeps it in its arguments. */
    public static android.os.Bundle toBundle(SliderPage page) {
        android.os.Bundle args = new android.os.Bundle();
        args.putString("title", page.title);
        args.putString("description", page.description);
        args.putInt("imageDrawable", page.imageDrawable);
        args.putInt("bgColor", page.bgColor);
        args.putInt("titleColor", page.titleColor);
        args.putInt("descColor", page.descColor);
        return args;
    }
}
