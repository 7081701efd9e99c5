package com.belletro.apps.unobreakingnewsds;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;

import com.belletro.apps.unobreakingnewsds.frags.ImagesTabFragment;
import com.belletro.apps.unobreakingnewsds.frags.NewsTabFragment;
import com.belletro.apps.unobreakingnewsds.frags.VideosTabFragment;

/**
 * Start screen: news, images and videos tabs. Selecting a tab puts a new instance of its fragment
 * in the content area, which loads its first page.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab added is selected, which shows the news tab.
        tabs.addTab(tabs.newTab().setText(R.string.tab_news));
        tabs.addTab(tabs.newTab().setText(R.string.tab_images));
        tabs.addTab(tabs.newTab().setText(R.string.tab_videos));
    }

    private void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = NewsTabFragment.newInstance();
        } else if (position == 1) {
            fragment = ImagesTabFragment.newInstance();
        } else {
            fragment = VideosTabFragment.newInstance();
        }
        getFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commit();
    }
}
