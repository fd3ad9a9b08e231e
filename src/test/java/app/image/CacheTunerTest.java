/*
 * Tests CacheTuner's static quality levels. Stepping up or down changes the current and maximum
 * cache sizes within fixed limits, and resetLevel returns to the level stored by saveLevel.
 */
package app.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CacheTunerTest {

    @Test
    public void levelsStepWithinTheirBoundsAndResetToTheSavedOne() {
        // The state is static, so the level is set to AUTO first; otherwise an earlier test's
        // level would change the numbers.
        CacheTuner.setLevel(null, QualityLevel.AUTO);
        assertEquals(3 * 1024, CacheTuner.getCacheSize());
        CacheTuner.saveLevel();

        CacheTuner.increaseLevel();
        assertEquals(6 * 1024, CacheTuner.getCacheSize());
        assertEquals(9 * 1024, CacheTuner.getCacheSizeMax());
        CacheTuner.increaseLevel();
        CacheTuner.increaseLevel();
        // After three steps up from AUTO, the size is 8 * 1024 and the maximum is 8 below 12 *
        // 1024.
        assertEquals(8 * 1024, CacheTuner.getCacheSize());
        assertEquals(12 * 1024 - 8, CacheTuner.getCacheSizeMax());

        CacheTuner.resetLevel();
        assertEquals(3 * 1024, CacheTuner.getCacheSize());

        // Six steps down from AUTO end at 512, with a maximum of 1024.
        for (int i = 0; i < 6; i++) CacheTuner.decreaseLevel();
        assertEquals(512, CacheTuner.getCacheSize());
        assertEquals(1024, CacheTuner.getCacheSizeMax());
        // An unknown value such as 42 maps to AUTO.
        assertEquals(QualityLevel.AUTO, QualityLevel.fromValue(42));
    }
}
