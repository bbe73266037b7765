package app.track;

public class Flags {

    public static final Boolean defaultOn = true;

    /**
     * alwaysOn and forcedOn hold the same Boolean as defaultOn, so all three are true.
     */
    public static final Boolean alwaysOn = defaultOn;

    public static final Boolean forcedOn = alwaysOn;

    public static final Boolean defaultOff = false;
}
