package com.melvato.movecoachlib.model;

/**
 * What the today page shows (GET mobile/today).
 */
public class TodayPageData {
}
