/*
 * Robolectric shadow of StaticLayout that records the text of each layout built through this
 * seven-argument constructor in a shared static list, and then runs the real constructor so the
 * layout still works. Tests read the list to see which strings the widgets drew on their bitmaps.
 * Nothing here clears the list, so entries stay until a test empties it.
 */
package com.valneno.android.widget.battery;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Keeps the texts that the widgets lay out on their bitmaps, in order. */
@Implements(StaticLayout.class)
public class DrawnTexts {

    public static final List<String> texts = new ArrayList<>();

    @RealObject
    private StaticLayout real;

    @Implementation
    protected void __constructor__(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
                                   float spacingMult, float spacingAdd, boolean includePad) {
        // The text is copied as a String in the order the layouts are created, before the real
        // constructor runs.
        texts.add(source.toString());
        // Runs StaticLayout's own constructor on the real object with the same arguments, each
        // typed so that this overload is the one chosen.
        Shadow.invokeConstructor(StaticLayout.class, real, ClassParameter.from(CharSequence.class, source),
                ClassParameter.from(TextPaint.class, paint), ClassParameter.from(int.class, width),
                ClassParameter.from(Layout.Alignment.class, align), ClassParameter.from(float.class, spacingMult),
                ClassParameter.from(float.class, spacingAdd), ClassParameter.from(boolean.class, includePad));
    }
}
