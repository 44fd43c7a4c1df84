/*
 * Shows one onboarding page, with a caption and a screenshot chosen by page index. setPosition
 * must be called before the view is built. The chosen values are saved in onSaveInstanceState and
 * read back in onCreate when the framework recreates the page.
 */
package com.lorvirex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {
    private String mTitle;
    private int mImage;

    public void setPosition(int i) {
        // Only indices 0 to 2 set anything. Any other index leaves mTitle null and mImage 0.
        switch (i) {
            case 0:
                mTitle = "Track BTC/ETH/LTC prices\nlive from your wallpaper!";
                mImage = R.drawable.screenshot1;
                break;
            case 1:
                mTitle = "Fully customizable to your needs\nDifferent colors and chart styles";
                mImage = R.drawable.screenshot2;
                break;
            case 2:
                mTitle = "View more specific information\non the main app";
                mImage = R.drawable.screenshot3;
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the framework brings back after a rotation was made without setPosition.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mImage = savedInstanceState.getInt("image");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the page without attaching it, because the fragment manager adds the returned
        // root to the pager itself.
        View root = inflater.inflate(R.layout.layout_intro_page, container, false);
        ImageView image = root.findViewById(R.id.image);
        TextView title = root.findViewById(R.id.title);

        // Uses whatever setPosition or the restored state left in the two fields.
        title.setText(mTitle);
        image.setImageResource(mImage);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "title" and "image" must match the keys read back in onCreate.
        outState.putString("title", mTitle);
        outState.putInt("image", mImage);
    }
}
