/*
 * Checks that Audio472589 shows its title and three-entry list straight after Robolectric's
 * setup(), with no settle or await on the host, so the list must not wait on any background load.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472589Test extends ScreenTest<Audio472589>
{
    public Audio472589Test()
    {
        // "Noon" and "Remote Song" here are the first two titles the test expects.
        super(0, 1, 2, "Noon", "A short noon tune.", "noon.wav", "Remote Song", "Noon");
    }

    @Override
    protected Class<Audio472589> screenClass()
    {
        return Audio472589.class;
    }

    @Test
    public void theListIsBuiltFromItsArraysAtOnce()
    {
        Audio472589 screen = Robolectric.buildActivity(Audio472589.class).setup().get();
        assertEquals("Persona Songs 3", screen.getTitle().toString());
        assertEquals(Arrays.asList("Noon", "Remote Song", "Persona Radio"), titles(screen));
    }
}
