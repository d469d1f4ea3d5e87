/*
 * Checks that Audio472587 shows its title and three-entry list straight after Robolectric's
 * setup(), with no settle or await on the host, so the list must not wait on any background load.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472587Test extends ScreenTest<Audio472587>
{
    public Audio472587Test()
    {
        // "Sunrise" and "Remote Song" here are the first two titles the test expects.
        super(0, 1, 2, "Sunrise", "A short sunrise tune.", "sunrise.wav", "Remote Song", "Sunrise");
    }

    @Override
    protected Class<Audio472587> screenClass()
    {
        return Audio472587.class;
    }

    @Test
    public void theListIsBuiltFromItsArraysAtOnce()
    {
        Audio472587 screen = Robolectric.buildActivity(Audio472587.class).setup().get();
        assertEquals("Persona Songs 2", screen.getTitle().toString());
        assertEquals(Arrays.asList("Sunrise", "Remote Song", "Persona Radio"), titles(screen));
    }
}
