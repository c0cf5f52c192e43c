/*
 * Stand-in for Mob SecVerify's LandUiSettings: the same settings as UiSettings, used when the
 * authorisation page opens in landscape.
 */
package com.mob.secverify.datatype;

public class LandUiSettings extends UiSettings {

    public static class Builder extends UiSettings.Builder {

        public Builder() {
            super(new LandUiSettings());
        }

        @Override
        public LandUiSettings build() {
            return (LandUiSettings) settings;
        }
    }
}
