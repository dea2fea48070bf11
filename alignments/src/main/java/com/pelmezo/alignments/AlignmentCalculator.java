/*
 * Derives an alignment result from a profile's scores and the config: a confidence level from the
 * evidence score, a dominant core trait, and a law/chaos and good/evil position. Confidence is
 * computed first because both axes depend on it. A score that lies between an axis's thresholds
 * still resolves by its sign when established-direction resolution is enabled, confidence is at
 * least ESTABLISHED, and the magnitude clears the deadband; otherwise the axis is NEUTRAL. The
 * calculator keeps no state between calls.
 */
package com.pelmezo.alignments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AlignmentCalculator {
    public AlignmentResult calculate(final AlignmentProfile profile, final AlignmentConfig config) {
        final ConfidenceLevel confidence = confidence(profile, config.confidence());

        return new AlignmentResult(
                coreTrait(profile),
                lawfulAxis(profile, config.thresholds(), config.axisResolution(), confidence),
                moralAxis(profile, config.thresholds(), config.axisResolution(), confidence),
                confidence
        );
    }

    private CoreTrait coreTrait(final AlignmentProfile profile) {
        // Tie order follows the insertion order, from COMPASSIONATE at 0 to RUTHLESS at 4. With
        // scores 4, 2, 4, 0, 1 the maximum of 4 is shared by COMPASSIONATE and SELECTIVE, and
        // COMPASSIONATE wins.
        final List<TraitScore> scores = new ArrayList<>();
        scores.add(new TraitScore(CoreTrait.COMPASSIONATE, profile.compassionateScore(), 0));
        scores.add(new TraitScore(CoreTrait.STEADFAST, profile.steadfastScore(), 1));
        scores.add(new TraitScore(CoreTrait.SELECTIVE, profile.selectiveScore(), 2));
        scores.add(new TraitScore(CoreTrait.CUNNING, profile.cunningScore(), 3));
        scores.add(new TraitScore(CoreTrait.RUTHLESS, profile.ruthlessScore(), 4));

        // The exact == comparison below is sound because max is taken from these same values. When
        // no score is positive, including all zeros, SELECTIVE is returned as a default rather
        // than as a tie winner.
        final double max = scores.stream().mapToDouble(TraitScore::score).max().orElse(0);
        if (max <= 0) {
            return CoreTrait.SELECTIVE;
        }

        // On equal scores the trait with the lowest tie order wins.
        return scores.stream()
                .filter((traitScore) -> traitScore.score() == max)
                .min(Comparator.comparingInt(TraitScore::tieOrder))
                .orElseThrow()
                .trait();
    }

    private LawChaosAxis lawfulAxis(
            final AlignmentProfile profile,
            final AlignmentConfig.ThresholdSettings thresholds,
            final AlignmentConfig.AxisResolutionSettings axisResolution,
            final ConfidenceLevel confidence
    ) {
        // Thresholds are checked before the fallback, so a score at or past either threshold
        // decides the axis whatever the confidence. LAWFUL is tested first, so it wins if the
        // thresholds overlap.
        if (profile.lawfulChaoticScore() >= thresholds.lawful()) {
            return LawChaosAxis.LAWFUL;
        }
        if (profile.lawfulChaoticScore() <= thresholds.chaotic()) {
            return LawChaosAxis.CHAOTIC;
        }
        // With a lawful threshold of 50, a deadband of 10 and ESTABLISHED confidence, a score of
        // 12 gives LAWFUL and a score of -5 gives NEUTRAL. A score of exactly 0 with a zero
        // deadband passes and yields CHAOTIC, because only a positive score counts as lawful.
        if (useEstablishedDirection(profile.lawfulChaoticScore(), axisResolution, confidence)) {
            return profile.lawfulChaoticScore() > 0 ? LawChaosAxis.LAWFUL : LawChaosAxis.CHAOTIC;
        }
        return LawChaosAxis.NEUTRAL;
    }

    private GoodEvilAxis moralAxis(
            final AlignmentProfile profile,
            final AlignmentConfig.ThresholdSettings thresholds,
            final AlignmentConfig.AxisResolutionSettings axisResolution,
            final ConfidenceLevel confidence
    ) {
        // Mirrors lawfulAxis with the good and evil thresholds; the same zero-score case resolves
        // to EVIL.
        if (profile.goodEvilScore() >= thresholds.good()) {
            return GoodEvilAxis.GOOD;
        }
        if (profile.goodEvilScore() <= thresholds.evil()) {
            return GoodEvilAxis.EVIL;
        }
        if (useEstablishedDirection(profile.goodEvilScore(), axisResolution, confidence)) {
            return profile.goodEvilScore() > 0 ? GoodEvilAxis.GOOD : GoodEvilAxis.EVIL;
        }
        return GoodEvilAxis.NEUTRAL;
    }

    private boolean useEstablishedDirection(
            final double score,
            final AlignmentConfig.AxisResolutionSettings axisResolution,
            final ConfidenceLevel confidence
    ) {
        // All three conditions must hold, so DEVELOPING or UNPROVEN confidence never tips an axis
        // off neutral.
        return axisResolution.establishedDirectionalAxes()
                && establishedOrBetter(confidence)
                && Math.abs(score) >= axisResolution.establishedDirectionDeadband();
    }

    private boolean establishedOrBetter(final ConfidenceLevel confidence) {
        return confidence == ConfidenceLevel.ESTABLISHED || confidence == ConfidenceLevel.DEEPLY_ESTABLISHED;
    }

    private ConfidenceLevel confidence(
            final AlignmentProfile profile,
            final AlignmentConfig.ConfidenceSettings settings
    ) {
        final double score = profile.evidenceScore();
        // Tiers are tested from the highest requirement down, and the first one met wins. If the
        // configured requirements were not in descending order, a lower tier could be shadowed.
        if (score >= settings.deeplyEstablishedScoreRequired()) {
            return ConfidenceLevel.DEEPLY_ESTABLISHED;
        }
        if (score >= settings.establishedScoreRequired()) {
            return ConfidenceLevel.ESTABLISHED;
        }
        if (score >= settings.developingScoreRequired()) {
            return ConfidenceLevel.DEVELOPING;
        }
        return ConfidenceLevel.UNPROVEN;
    }

    /**
     * tieOrder only breaks exact score ties.
     */
    private record TraitScore(CoreTrait trait, double score, int tieOrder) {
    }
}
