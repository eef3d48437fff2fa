/*
 * Contract for loading view metadata, capturing and uploading screenshots, sending the app icon,
 * and keeping the screen on or letting it sleep.
 */
package com.dorvilor.viewmanagement;

import android.view.View;

import com.dorvilor.reverseengineering.models.ViewMetaData;

public interface ArtisanCanvasHandler {

    void setScreenName(String screenName);

    void loadViewMetaData();
    
    void captureScreenshotDelayed();

    public void captureScreenshot();

    public ViewMetaData getViewMetaData(View view);

    void allowScreenOff();

    void keepScreenOn();

    void sendToolsScreenshot();
}
