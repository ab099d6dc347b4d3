/*
 * Re-enables the tracking screen's provider status button from a Timer thread by posting the
 * change to the UI thread.
 */
package com.valvarex.genxpro.ui.activities;

import java.util.TimerTask;

class ProviderButtonReenableTask extends TimerTask {
    private final TrackingActivity activity;

    ProviderButtonReenableTask(TrackingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> activity.provider_status.setEnabled(true));
    }
}
