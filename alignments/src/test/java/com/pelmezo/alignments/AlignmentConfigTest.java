/*
 * Checks that AlignmentConfig.fromConfig matches between an empty configuration and the shipped
 * config.yml, falls back to defaults on invalid values, and that AlignmentCalculator turns profile
 * scores into alignment names and confidence levels. Parsing warnings go to an anonymous logger
 * whose handler stores each message in warnings, so tests can assert which keys were rejected.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AlignmentConfigTest {
    /**
     * A new list per test, since JUnit creates a new instance of the class for each test method.
     */
    private final List<String> warnings = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();

    AlignmentConfigTest() {
        // Parent handlers are off so messages reach only the handler below and stay out of the
        // console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    void shippedConfigGivesTheCodeDefaults() {
        YamlConfiguration shipped = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));

        // An empty configuration yields the code defaults, so equality shows the shipped file
        // repeats every default exactly; the empty warnings list shows neither load complained.
        assertEquals(AlignmentConfig.fromConfig(new YamlConfiguration(), logger), AlignmentConfig.fromConfig(shipped, logger));
        assertEquals(List.of(), warnings);
    }

    @Test
    void invalidValuesFallBackToDefaultsWithWarnings() {
        // Each value breaks one rule: a zero history size, a negative good threshold, a minimum
        // trait score above the maximum, an established threshold above the later one, and an
        // unknown backend.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("display.history-size", 0);
        yaml.set("thresholds.good", -5.0);
        yaml.set("scores.min-trait-score", 50.0);
        yaml.set("scores.max-trait-score", 10.0);
        yaml.set("confidence.established-score-required", 500.0);
        yaml.set("storage.type", "mongo");

        AlignmentConfig config = AlignmentConfig.fromConfig(yaml, logger);

        assertEquals(25, config.display().historySize());
        assertEquals(25.0, config.thresholds().good());
        // The whole ScoreBounds and ConfidenceSettings records return to defaults, not only the
        // one bad field.
        assertEquals(new AlignmentConfig.ScoreBounds(-1000.0, 1000.0, 0.0, 1000.0), config.scores());
        assertEquals(new AlignmentConfig.ConfidenceSettings(25.0, 100.0, 250.0), config.confidence());
        assertEquals(dev.thunder.minecraftplugins.common.storage.StorageBackend.YAML, config.storage().database().type());
        assertTrue(warnings.stream().anyMatch(line -> line.contains("display.history-size")), warnings::toString);
        assertTrue(warnings.stream().anyMatch(line -> line.contains("thresholds.good")), warnings::toString);
        assertTrue(warnings.stream().anyMatch(line -> line.contains("Invalid trait score range")), warnings::toString);
        assertTrue(warnings.stream().anyMatch(line -> line.contains("confidence threshold order")), warnings::toString);
        assertTrue(warnings.stream().anyMatch(line -> line.contains("storage.type")), warnings::toString);
    }

    @Test
    void profileScoresGiveTheAlignmentName() {
        AlignmentConfig config = AlignmentConfig.fromConfig(new YamlConfiguration(), logger);
        AlignmentCalculator calculator = new AlignmentCalculator();
        AlignmentProfile profile = new AlignmentProfile(UUID.randomUUID(), "Alex", 0L);

        // With every score zero the result is Selective True Neutral.
        assertEquals("Selective True Neutral", calculator.calculate(profile, config).displayName());

        // Axis scores of 30 pass the default threshold of 25 and evidence 120 reaches Established;
        // trait scores tied at 5 still read Compassionate.
        profile.setGoodEvilScore(30.0);
        profile.setLawfulChaoticScore(30.0);
        profile.setCompassionateScore(5.0);
        profile.setRuthlessScore(5.0);
        profile.setEvidenceScore(120.0);
        AlignmentResult result = calculator.calculate(profile, config);
        assertEquals("Compassionate Lawful Good", result.displayName());
        assertEquals(ConfidenceLevel.ESTABLISHED, result.confidenceLevel());

        // Both axes at -26 give Chaotic Evil.
        profile.setGoodEvilScore(-26.0);
        profile.setLawfulChaoticScore(-26.0);
        assertEquals("Compassionate Chaotic Evil", calculator.calculate(profile, config).displayName());
    }

    @Test
    void establishedProfilesLeanTheWayTheirScoresPoint() {
        AlignmentConfig config = AlignmentConfig.fromConfig(new YamlConfiguration(), logger);
        AlignmentProfile profile = new AlignmentProfile(UUID.randomUUID(), "Alex", 0L);
        // Both axes sit well inside the 25 threshold. Below 100 evidence the result stays True
        // Neutral; at exactly 100 the profile leans Good from a score of 5 while -0.5 still reads
        // Neutral on the law axis.
        profile.setGoodEvilScore(5.0);
        profile.setLawfulChaoticScore(-0.5);

        profile.setEvidenceScore(99.0);
        assertEquals("Selective True Neutral", new AlignmentCalculator().calculate(profile, config).displayName());

        profile.setEvidenceScore(100.0);
        assertEquals("Selective Neutral Good", new AlignmentCalculator().calculate(profile, config).displayName());
    }
}
