/*
 * Builds the four fixed player-facing lines for a verbose profile view: axis scores with their
 * labels and thresholds, the axis-resolution settings, evidence against the three confidence
 * levels, and the five trait scores. Labels come from the precomputed AlignmentResult, and numbers
 * come from the profile and config. Locale.ROOT keeps the decimal separator a period, and every
 * number is shown with one decimal.
 */
package com.pelmezo.alignments;

import java.util.List;
import java.util.Locale;

/** Player-facing verbose profile formatting. */
final class AlignmentProfileFormatter {
    /**
     * Has no instances; the class is used only through its static method.
     */
    private AlignmentProfileFormatter() {
    }

    /**
     * Nothing is recomputed here, so the result must come from the same profile and config.
     * Otherwise the labels can disagree with the printed scores and thresholds. Returns an
     * unmodifiable list of exactly four lines, in the order axes, resolution, evidence, traits.
     */
    static List<String> verboseLines(AlignmentProfile profile, AlignmentResult result, AlignmentConfig config) {
        AlignmentConfig.ThresholdSettings thresholds = config.thresholds();
        AlignmentConfig.AxisResolutionSettings axisResolution = config.axisResolution();
        AlignmentConfig.ConfidenceSettings confidence = config.confidence();
        return List.of(
                String.format(
                        Locale.ROOT,
                        "Axes: Good/Evil %s %.1f (Good >= %.1f, Evil <= %.1f); Lawful/Chaotic %s %.1f (Lawful >= %.1f, Chaotic <= %.1f)",
                        result.moralAxis().displayName(),
                        profile.goodEvilScore(),
                        thresholds.good(),
                        thresholds.evil(),
                        result.lawfulAxis().displayName(),
                        profile.lawfulChaoticScore(),
                        thresholds.lawful(),
                        thresholds.chaotic()),
                String.format(
                        Locale.ROOT,
                        "Axis resolution: established direction %s, deadband %.1f",
                        axisResolution.establishedDirectionalAxes() ? "enabled" : "disabled",
                        axisResolution.establishedDirectionDeadband()),
                String.format(
                        Locale.ROOT,
                        "Evidence: %.1f (%s; Developing >= %.1f, Established >= %.1f, Deeply >= %.1f)",
                        profile.evidenceScore(),
                        result.confidenceLevel().displayName(),
                        confidence.developingScoreRequired(),
                        confidence.establishedScoreRequired(),
                        confidence.deeplyEstablishedScoreRequired()),
                String.format(
                        Locale.ROOT,
                        "Traits: Compassionate %.1f, Steadfast %.1f, Selective %.1f, Cunning %.1f, Ruthless %.1f",
                        profile.compassionateScore(),
                        profile.steadfastScore(),
                        profile.selectiveScore(),
                        profile.cunningScore(),
                        profile.ruthlessScore()));
    }
}
