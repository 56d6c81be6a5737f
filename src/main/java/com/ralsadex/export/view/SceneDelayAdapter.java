/*
 * Supplies wheel items for the values min, min+spaceValue and so on up to max, each formatted with
 * at least two digits.
 */
package com.ralsadex.export.view;

/**
 * Wheel adapter for a numeric range stepped by a fixed interval
 */
public class SceneDelayAdapter implements WheelAdapter {

    // range
    private int min;
    private int max;
    private int spaceValue;


    /**
     * Constructor
     */
    public SceneDelayAdapter(int min, int max, int spaceValue) {
        this.min = min;
        this.max = max;
        this.spaceValue = spaceValue;
    }

    @Override
    public int getItemsCount() {
        // Counts both ends of the range: min 0, max 55, spaceValue 5 gives 55/5+1 = 12 items; a
        // spaceValue of 0 throws ArithmeticException.
        return (max-min)/spaceValue + 1;
    }

    @Override
    public String getItem(int index) {

        // With min 0 and step 5, index 3 yields "15" and index 1 yields "05".
        return String.format("%02d", min + spaceValue * index);
    }

    @Override
    public int getMaximumLength() {
        // Width is the digit count of the larger magnitude, plus one for a minus sign when min is
        // negative.
        int max = Math.max(Math.abs(this.max), Math.abs(this.min));
        int maxLen = Integer.toString(max).length();
        if (min < 0) {
            maxLen++;
        }

        return maxLen;
    }
}
