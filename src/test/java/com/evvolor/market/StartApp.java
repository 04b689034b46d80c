package com.evvolor.market;

import android.support.design.widget.TabLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app (App, then MainActivity) under Robolectric against the market server and prints
 * what its first screen shows. Run it with the README's start command.
 */
public class StartApp extends MarketTestCase {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + titles);
        int[][] grids = {{R.id.grid_title_games, R.id.home_games}, {R.id.grid_title_apps, R.id.home_apps}};
        for (int[] grid : grids) {
            GridLayout apps = main.findViewById(grid[1]);
            List<String> names = new ArrayList<>();
            waitFor(() -> apps.getChildCount() > 0
                    && ((TextView) apps.getChildAt(apps.getChildCount() - 1).findViewById(R.id.name)).length() > 0);
            for (int i = 0; i < apps.getChildCount(); i++) {
                names.add(((TextView) apps.getChildAt(i).findViewById(R.id.name)).getText().toString());
            }
            System.out.println(((TextView) main.findViewById(grid[0])).getText() + ": " + String.join(", ", names));
        }
    }
}
