package com.appeaser.sublimepickerlibrary.datepicker;

/**
 * Stand-in for the Sublime picker library's selected date; the time-only picker has none.
 */
public class SelectedDate {
}
