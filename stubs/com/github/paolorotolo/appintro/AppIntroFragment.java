/*
 * Stand-in for the AppIntro library's AppIntroFragment: one slide showing its title, image and
 * description on its background colour.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(SliderPage.toBundle(page));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout slide = new LinearLayout(getContext());
        slide.setOrientation(LinearLayout.VERTICAL);
        slide.setGravity(Gravity.CENTER);
        slide.setBackgroundColor(args.getInt("bgColor"));

        TextView title = new TextView(getContext());
        title.setText(args.getString("title"));
        title.setTextColor(args.getInt("titleColor"));
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        slide.addView(title);

        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("imageDrawable"));
        slide.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f));

        TextView description = new TextView(getContext());
        description.setText(args.getString("description"));
        description.setTextColor(args.getInt("descColor"));
        description.setTextSize(16);
        description.setGravity(Gravity.CENTER);
        slide.addView(description);
        return slide;
    }
}
