/*
 * Checks roundUp: 0 stays 0, 1 to 60 become the minimum 60, and 61 rises one 30 step to 90. With a
 * zero minimum and step, 7 passes through.
 */
package app.calls.log;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RoundingRuleTest {

    @Test
    public void roundsUpToTheMinimumThenWholeSteps() {
        RoundingRule rule = new RoundingRule();
        rule.setMinimum(60);
        rule.setStep(30);
        assertEquals(0, rule.roundUp(0));
        assertEquals(60, rule.roundUp(1));
        assertEquals(60, rule.roundUp(60));
        assertEquals(90, rule.roundUp(61));
        assertEquals(90, rule.roundUp(90));

        rule.setMinimum(0);
        rule.setStep(0);
        assertEquals(7, rule.roundUp(7));
    }
}
