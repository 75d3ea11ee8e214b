package tv.zenmetor.analytics.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains utility methods used on the model objects
 *
 */

public class ModelUtils {

    /**
     * Single shared instance, created on first call to getInstance().
     */
    private static ModelUtils sInstance;

    private ModelUtils() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create their own instance.
     */
    public static synchronized ModelUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ModelUtils();
        }
        return sInstance;
    }

    /**
     * A utility method to calculate the total duration watched by the client represented by a list of ranges for the durations during which the client was watching the contents
     * @param watchingRanges a list of watching ranges
     * @return the total watched duration
     */
    public int computedDurationWatched(List<WatchingRange> watchingRanges) {
        // Each long duration is cast to int before it is added. Example: ranges 0-1500 and
        // 2000-2600 give 1500 + 600 = 2100. An empty list gives 0.
        int totalWatchingDuration = 0;

        for (WatchingRange range : watchingRanges) {
            totalWatchingDuration += (int) range.getDuration();

        }
        return totalWatchingDuration;
    }

    /**
     * A utility method to make a copy of the watching ranges list
     * @param originalList the original watching ranges list
     * @return the copy of the watching ranges list
     */
    public List<WatchingRange> copyWatchingRanges(List<WatchingRange> originalList) {

        // New WatchingRange objects are built, so changing the copy leaves the originals
        // untouched. Duration is recomputed from start and end.
        List<WatchingRange> copy = new ArrayList<>();
        for (WatchingRange range : originalList) {
            copy.add(new WatchingRange(range.getStart(), range.getEnd()));
        }
        return copy;
    }

    /**
     * this method checks if a list of bitrate ranges contains duplicate ranges for the same bitrate
     * @param ranges a list of multiple bitrate ranges
     * @return true if duplicate bitrate ranges are found and false otherwise
     */
    public boolean hasDuplicateBitrateRange(List<BitrateRange> ranges) {
        // Compares every pair, not only neighbours, and stops at the first match. An empty or
        // one-element list returns false.
        boolean duplicate = false;

        outerloop:
        for (int i = 0; i < ranges.size(); i++) {
            for (int j = i + 1; j < ranges.size(); j++) {

                if (ranges.get(i).getBitrate() == ranges.get(j).getBitrate()) {
                    duplicate = true;
                    break outerloop;

                }
            }
        }

        return duplicate;
    }

    /**
     * This method check if the passed device is Android TV
     * @param context a context used to get the current app package manager
     * @return true if the device is Android TV otherwise false
     */
    public boolean isAndroidTv(final Context context) {
        // Returns false for a null context or a null package manager. Either feature on its own
        // counts as a TV.
        return context != null && context.getPackageManager() != null && (context.getPackageManager().hasSystemFeature("com.google.android.tv")
                || context.getPackageManager().hasSystemFeature("android.software.leanback"));
    }

    /**
     * This method check if the passed device is a tablet
     * @param context a context used to get the window manager
     * @return true if the device is a tablet otherwise false
     */
    public boolean isTablet(final Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        if (context == null)
            return false;

        // Returns false when there is no context or no window manager.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return false;

        wm.getDefaultDisplay().getMetrics(dm);

        // Physical size comes from pixels divided by dpi. Example: 1920/320 = 6 and 1080/320 ≈ 3.4
        // give a diagonal of about 6.9 inches, so the device counts as a tablet.
        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        // Screens with a diagonal of 6.5 inches or more are treated as tablets.
        return diagonalInches >= 6.5;
    }

    /**
     * this method will loop on a list of multiple bitrate ranges, check for consecutive entries providing ranges for the same bitrate
     * and merge them until no duplicate bitrate remains
     * @param ranges the original list of multiple bitrate ranges
     * @return the merged list of multiple bitrate ranges
     */
    public List<BitrateRange> mergeBitrateRanges(List<BitrateRange> ranges) {
        // Each pass merges only adjacent pairs with the same bitrate, and its result is sorted by
        // bitrate for the next. Example: [1000/5, 2000/4, 1000/3] becomes [1000/8, 2000/4]. An
        // empty list returns an empty list.
        List<BitrateRange> optimizedRanges = new ArrayList<>();
        List<BitrateRange> toHandle = ranges;
        boolean needVerifyAgain = true;

        while (needVerifyAgain) {
            // Clears the result of the previous pass before rebuilding it.
            optimizedRanges.removeAll(optimizedRanges);

            for (int i = 0; i < toHandle.size(); i++) {
                BitrateRange current = toHandle.get(i);

                // The last element has no neighbour to merge with, so it is kept as is.
                if (i == toHandle.size() - 1) {
                    optimizedRanges.add(current);
                    break;
                }

                BitrateRange next = toHandle.get(i + 1);

                if (current.getBitrate() == next.getBitrate()) {
                    // A merged range takes -1 for its first two arguments and the summed duration
                    // of both parts.
                    BitrateRange newRange = new BitrateRange(-1, -1,
                            current.getBitrate(),
                            current.getDuration() + next.getDuration());
                    optimizedRanges.add(newRange);
                    // Skips the neighbour that was just merged in. With three equal bitrates in a
                    // row, the third is merged on the next pass.
                    i = i + 1;
                } else {
                    optimizedRanges.add(current);
                }
            }

            // Sorting by bitrate makes the ranges of one bitrate adjacent for the next pass.
            Collections.sort(optimizedRanges);

            // The next pass works on a copy of this pass's result.
            toHandle = new ArrayList<>(optimizedRanges.size());
            for (BitrateRange range : optimizedRanges) {
                toHandle.add(range);
            }

            // Passes repeat while any two entries in the result still share a bitrate.
            needVerifyAgain = hasDuplicateBitrateRange(optimizedRanges);
        }

        return optimizedRanges;
    }

    /**
     * this method will loop on a list of watching ranges, check if ranges are conflicting between each other
     * and attempt to merge them together and create a an optimized list of ranges avoiding the conflicts
     * @param ranges the original list of watching ranges
     * @return the cleared and merged list of watching ranges
     */
    public List<WatchingRange> mergeWatchingRanges(List<WatchingRange> ranges) {
        // The caller's list is sorted in place and then modified with set and remove.
        List<WatchingRange> optimizedRanges = new ArrayList<>();

        // Sorts by start, then by end, using WatchingRange.compareTo.
        Collections.sort(ranges);

        for (int i = 0; i < ranges.size(); i++) {
            WatchingRange current = ranges.get(i);

            if (i == ranges.size() - 1) {
                optimizedRanges.add(current);
                break;
            }

            WatchingRange next = ranges.get(i + 1);

            // CURRENT overlaps the beginning of NEXT
            if (current.getStart() < next.getStart() && current.getEnd() < next.getEnd() && current.getEnd() >= next.getStart()) {
                // Ranges that only touch (end == next start) are merged here too, because the
                // check uses >=.
                WatchingRange newWatchingRange = new WatchingRange(current.getStart(), next.getEnd());
                // The merged range takes the place of both entries in the source list, and is
                // checked again against the range that follows it.
                ranges.set(i + 1, newWatchingRange);
                ranges.remove(i--);
            } else if (current.getStart() < current.getStart() && next.getEnd() < current.getEnd() && next.getEnd() >= current.getStart()) { // NEXT overlaps the beginning of CURRENT
                WatchingRange newWatchingRange = new WatchingRange(next.getStart(), current.getEnd());
                ranges.set(i + 1, newWatchingRange);
                ranges.remove(i--);
            } else if (current.getStart() <= next.getStart() && current.getEnd() >= next.getEnd() && current.getDuration() > next.getDuration()) {
                // NEXT is included in CURRENT
                WatchingRange newWatchingRange = new WatchingRange(current.getStart(), current.getEnd());
                ranges.set(i + 1, newWatchingRange);
                ranges.remove(i--);
            } else if (next.getStart() <= current.getStart() && next.getEnd() > current.getEnd() && next.getDuration() > current.getDuration()) {
                // CURRENT is included in NEXT
                WatchingRange newWatchingRange = new WatchingRange(next.getStart(), next.getEnd());
                ranges.set(i + 1, newWatchingRange);
                ranges.remove(i--);
            } else if (current.getStart() < next.getStart() && current.getEnd() < next.getStart()) { // There is a gap between the end of current and the start of next
                optimizedRanges.add(current);
            } else if (next.getStart() < current.getStart() && next.getEnd() < current.getStart()) { // There is a gap so we add current
                optimizedRanges.add(current);
            }
        }

        return optimizedRanges;
    }

}
