/*
 * Holds the category and game-visibility filters for an app list request, read from a React Native
 * map with defaults for anything missing.
 */
package com.raltalix.appmanager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

public class AppManagerFilters {
    public String filterCategory;
    public String filterShowGames;

    AppManagerFilters(String filterCategory, String filterShowGames) {
        this.filterCategory = filterCategory;
        this.filterShowGames = filterShowGames;
    }

    /**
     * A null map, a missing key or a non-string value keeps the defaults "all" and "noFilter". A
     * string value is taken as given, with no check against the known option values.
     */
    public static AppManagerFilters createFromReableMap(ReadableMap map) {
        String filterCategory = AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_CATEGORY_ALL;
        String filterShowGames = AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_SHOW_ALL;

        if(map != null) {
            if(map.hasKey("filteringOptionCategory")) {
                if(map.getType("filteringOptionCategory") == ReadableType.String) {
                    filterCategory = map.getString("filteringOptionCategory");
                }
            }
            if(map.hasKey("showGamesOption")) {
                if(map.getType("showGamesOption") == ReadableType.String) {
                    filterShowGames = map.getString("showGamesOption");
                }
            }
        }

        return new AppManagerFilters(filterCategory, filterShowGames);
    }
}
