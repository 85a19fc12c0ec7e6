/*
 * A singleton palette of UI colors, reached through INSTANCE because the constructor is private.
 * White is fetched once from UIColor and kept in a static field. Every other getter builds a new
 * UIColor on each call, so each call returns a distinct object. Components are written as 0–255
 * channel values divided by 255 so they fall in the 0–1 range; for example, 73f / 255f ≈ 0.286.
 */
package com.zalrebex.project.core.ZFramework;

public final class UIManagerSW {

    public static final UIManagerSW INSTANCE = new UIManagerSW();
    private UIManagerSW() {
    }

    /**
     * Set once when the class initializes and shared by every getWhiteColor call.
     */
    private static final UIColor whiteColor = UIColor.Companion.getWhite();

    public final UIColor getWhiteColor() {
        return whiteColor;
    }

    /**
     * Has the same first three components as getVoiceMicBackground, with 0.2f instead of 1f as the
     * fourth argument.
     */
    public final UIColor getTransparencyVoiceMicBackground() {
        return new UIColor(73f / 255f, 121f / 255f, 234f / 255f, 0.2f);
    }

    public final UIColor getVoiceNoPlayColor() {
        return new UIColor(149f / 255f, 195f / 255f, 245f / 255f, 1f);
    }

    public final UIColor getVoicePlayColor() {
        return new UIColor(41f / 255f, 135f / 255f, 234f / 255f, 1f);
    }

    public final UIColor getPlayerInactiveVoiceColor() {
        return new UIColor(200f / 255f, 215f / 255f, 249f / 255f, 0.2f);
    }

    public final UIColor getVoiceMicBackground() {
        return new UIColor(73f / 255f, 121f / 255f, 234f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingDarkColor() {
        return new UIColor(31f / 255f, 47f / 255f, 62f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingBlueDarkColor() {
        return new UIColor(76f / 255f, 109f / 255f, 147f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingGreenDarkColor() {
        return new UIColor(45f / 255f, 85f / 255f, 106f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingLightColor() {
        return new UIColor(255f / 255f, 255f / 255f, 255f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingBlueLightColor() {
        return new UIColor(214f / 255f, 245f / 255f, 254f / 255f, 1f);
    }

    public final UIColor getBubbleIncomingGreenLightColor() {
        return new UIColor(80f / 255f, 150f / 255f, 214f / 255f, 1f);
    }

    /**
     * Has the same components as getBubbleIncomingBlueDarkColor; editing one getter does not
     * change the other.
     */
    public final UIColor getBubbleBorderIncomingDarkColor() {
        return new UIColor(76f / 255f, 109f / 255f, 147f / 255f, 1f);
    }

    /**
     * Has the same components as getBubbleIncomingLightColor, with every channel at 255f / 255f =
     * 1.
     */
    public final UIColor getBubbleBorderIncomingLightColor() {
        return new UIColor(255f / 255f, 255f / 255f, 255f / 255f, 1f);
    }

    public final UIColor getBlackTrasparentColor() {
        // Written directly as 0–1 values, so no division by 255 is needed.
        return new UIColor(0f, 0f, 0f, 0.3f);
    }

    public final UIColor getSlideLabelGradientFirst() {
        return new UIColor(150f / 255f, 150f / 255f, 150f / 255f, 1.0f);
    }

    public final UIColor getConferenceCallViewColor() {
        return new UIColor(32f / 255f, 43f / 255f, 62f / 255f, 1.0f);
    }
}
