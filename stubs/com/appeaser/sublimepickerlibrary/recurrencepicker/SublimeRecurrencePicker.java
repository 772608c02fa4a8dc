package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * Stand-in for the Sublime picker library's recurrence picker; only its option type is used.
 */
public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        /**
         * The library's enum has more options than this one.
         */
        DOES_NOT_REPEAT
    }
}
