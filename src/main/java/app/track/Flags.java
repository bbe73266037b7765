package app.track;

public class Flags {

    public static final Boolean defaultOn = true;

    /**
     * drawAccuracyCircleDefault and drawLinesDefault hold the same Boolean as defaultOn, so all
     * three are true.
     */
    public static final Boolean drawAccuracyCircleDefault = defaultOn;

    public static final Boolean drawLinesDefault = defaultOn;

    public static final Boolean defaultOff = false;
}
