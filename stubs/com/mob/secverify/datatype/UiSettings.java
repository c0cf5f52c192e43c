/*
 * Stand-in for Mob SecVerify's UiSettings: the portrait look of the authorisation page. Sizes and
 * offsets are in dp, text sizes in sp; the *Id and *Color values are resource ids (0 = the page's
 * own default), except the String ones.
 */
package com.mob.secverify.datatype;

public class UiSettings {

    public boolean dialogMaskBackgroundClickClose;
    /**
     * logoHidden changes nothing here, because the page in this stub never reads it and shows no
     * logo, unlike the real SDK, whose authorisation page shows a logo that this flag hides.
     */
    public boolean logoHidden;
    public boolean navCloseImgHidden;
    public boolean dialogTheme;
    public boolean fullScreen;
    public boolean dialogAlignBottom;
    public boolean switchAccHidden;
    public boolean translateAnim = true;
    public boolean agreementGravityLeft;
    public boolean agreementHidden;
    public boolean checkboxDefaultState;
    public int loginBtnOffsetY = 120;
    public int loginBtnHeight = 40;
    public int loginBtnWidth = 220;
    public int loginBtnImgId;
    public int numberSize = 24;
    public int numberColorId;
    public int numberOffsetY = 30;
    public int numberOffsetX;
    public int sloganOffsetY = 75;
    public int sloganTextSize = 12;
    public int sloganTextColor;
    public int dialogWidth = 300;
    public int dialogHeight = 320;
    public int agreementBaseTextColorId;
    public int agreementColorId;
    public int checkboxImgId;
    public int backgroundImgId;
    public int agreementTextSize = 11;
    public int agreementOffsetY = 180;
    public int finishEnterAnim;
    public int finishExitAnim;
    public String loginBtnTextId = "本机号码一键登录";
    public String cusAgreementNameId1;
    /**
     * The page in this stub never reads cusAgreementUrl1, so the custom agreement name is only
     * coloured text, unlike the real SDK, where tapping that name opens this URL.
     */
    public String cusAgreementUrl1;

    public static class Builder {

        final UiSettings settings;

        public Builder() {
            this(new UiSettings());
        }

        Builder(UiSettings settings) {
            this.settings = settings;
        }

        public Builder setDialogMaskBackgroundClickClose(boolean value) {
            settings.dialogMaskBackgroundClickClose = value;
            return this;
        }

        public Builder setLogoHidden(boolean value) {
            settings.logoHidden = value;
            return this;
        }

        public Builder setNavCloseImgHidden(boolean value) {
            settings.navCloseImgHidden = value;
            return this;
        }

        public Builder setDialogTheme(boolean value) {
            settings.dialogTheme = value;
            return this;
        }

        public Builder setFullScreen(boolean value) {
            settings.fullScreen = value;
            return this;
        }

        public Builder setDialogAlignBottom(boolean value) {
            settings.dialogAlignBottom = value;
            return this;
        }

        public Builder setSwitchAccHidden(boolean value) {
            settings.switchAccHidden = value;
            return this;
        }

        public Builder setTranslateAnim(boolean value) {
            settings.translateAnim = value;
            return this;
        }

        public Builder setAgreementGravityLeft(boolean value) {
            settings.agreementGravityLeft = value;
            return this;
        }

        public Builder setAgreementHidden(boolean value) {
            settings.agreementHidden = value;
            return this;
        }

        public Builder setCheckboxDefaultState(boolean value) {
            settings.checkboxDefaultState = value;
            return this;
        }

        public Builder setLoginBtnOffsetY(int value) {
            settings.loginBtnOffsetY = value;
            return this;
        }

        public Builder setLoginBtnHeight(int value) {
            settings.loginBtnHeight = value;
            return this;
        }

        public Builder setLoginBtnWidth(int value) {
            settings.loginBtnWidth = value;
            return this;
        }

        public Builder setLoginBtnImgId(int value) {
            settings.loginBtnImgId = value;
            return this;
        }

        public Builder setNumberSizeId(int value) {
            settings.numberSize = value;
            return this;
        }

        public Builder setNumberColorId(int value) {
            settings.numberColorId = value;
            return this;
        }

        public Builder setNumberOffsetY(int value) {
            settings.numberOffsetY = value;
            return this;
        }

        public Builder setNumberOffsetX(int value) {
            settings.numberOffsetX = value;
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            settings.sloganOffsetY = value;
            return this;
        }

        public Builder setSloganTextSize(int value) {
            settings.sloganTextSize = value;
            return this;
        }

        public Builder setSloganTextColor(int value) {
            settings.sloganTextColor = value;
            return this;
        }

        public Builder setDialogWidth(int value) {
            settings.dialogWidth = value;
            return this;
        }

        public Builder setDialogHeight(int value) {
            settings.dialogHeight = value;
            return this;
        }

        public Builder setAgreementBaseTextColorId(int value) {
            settings.agreementBaseTextColorId = value;
            return this;
        }

        public Builder setAgreementColorId(int value) {
            settings.agreementColorId = value;
            return this;
        }

        public Builder setCheckboxImgId(int value) {
            settings.checkboxImgId = value;
            return this;
        }

        public Builder setBackgroundImgId(int value) {
            settings.backgroundImgId = value;
            return this;
        }

        public Builder setAgreementTextSize(int value) {
            settings.agreementTextSize = value;
            return this;
        }

        public Builder setAgreementOffsetY(int value) {
            settings.agreementOffsetY = value;
            return this;
        }

        public Builder setLoginBtnTextId(String value) {
            settings.loginBtnTextId = value;
            return this;
        }

        public Builder setCusAgreementNameId1(String value) {
            settings.cusAgreementNameId1 = value;
            return this;
        }

        public Builder setCusAgreementUrl1(String value) {
            settings.cusAgreementUrl1 = value;
            return this;
        }

        public Builder setFinishActivityTransitionAnim(int enterAnim, int exitAnim) {
            settings.finishEnterAnim = enterAnim;
            settings.finishExitAnim = exitAnim;
            return this;
        }

        public UiSettings build() {
            return settings;
        }
    }
}
