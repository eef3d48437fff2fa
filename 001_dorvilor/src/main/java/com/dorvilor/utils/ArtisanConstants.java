/*
 * Holds static values shared across the library: a preference key name for QA mode and the
 * analytics engine type.
 */
package com.dorvilor.utils;

import com.dorvilor.manager.ArtisanConfigOption;

public final class ArtisanConstants {

    public static String qaModeKey = "ARTISAN_QA_MODE_ENABLED";

    public static final ArtisanConfigOption.AnalyticsEngineType analyticsEngine = ArtisanConfigOption.AnalyticsEngineType.ARTISAN_ANALYTICS_ENGINE;

}
