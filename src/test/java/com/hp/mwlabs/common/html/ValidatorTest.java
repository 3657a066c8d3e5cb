/*
 * Checks Validator's per-element HTML rules with names in upper or lower case. The rules cover
 * empty and end-tag-forbidden elements, optional end tags, deprecation, and which of the strict,
 * loose and frameset document types accept an element. Names outside the known elements, such as
 * "blink", are expected to be invalid.
 */
package com.hp.mwlabs.common.html;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidatorTest
{
    @Test
    void elementRulesComeFromTheSettingsTable()
    {
        assertTrue(Validator.isEndTagForbidden("BR"));
        assertTrue(Validator.isEmpty("br"));
        assertTrue(Validator.isEndTagOptional("p"));
        assertFalse(Validator.isEmpty("p"));
        assertTrue(Validator.isDeprecated("font"));
        assertTrue(Validator.isLoose("font"));
        assertFalse(Validator.isStrict("font"));
        assertTrue(Validator.isFrameset("frameset"));
        assertTrue(Validator.isStrict("div"));
        assertTrue(Validator.isValidElement("table"));
        assertFalse(Validator.isValidElement("blink"));
    }
}
