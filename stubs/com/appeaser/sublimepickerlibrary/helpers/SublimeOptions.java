package com.appeaser.sublimepickerlibrary.helpers;

/**
 * Stand-in for the Sublime picker library's options. The stand-in picker only ever shows the time
 * picker, so the options have nothing to change.
 */
public class SublimeOptions {

    public static final int ACTIVATE_TIME_PICKER = 0x02;

    public enum Picker {
        TIME_PICKER
    }

    /**
     * The argument is ignored here; the library keeps these options.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        return this;
    }
}
