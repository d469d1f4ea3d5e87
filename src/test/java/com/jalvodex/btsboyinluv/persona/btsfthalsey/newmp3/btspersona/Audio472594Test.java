/*
 * Checks that Audio472594 shows its title and three-entry list straight after Robolectric's
 * setup(), with no settle or await on the host, so the list must not wait on any background load.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472594Test extends ScreenTest<Audio472594>
{
    public Audio472594Test()
    {
        // "Dusk" and "Remote Song" here are the first two titles the test expects.
        super(0, 1, 2, "Dusk", "A short dusk tune.", "dusk.wav", "Remote Song", "Dusk");
    }

    @Override
    protected Class<Audio472594> screenClass()
    {
        return Audio472594.class;
    }

    @Test
    public void theListIsBuiltFromItsArraysAtOnce()
    {
        Audio472594 screen = Robolectric.buildActivity(Audio472594.class).setup().get();
        assertEquals("Persona Songs 4", screen.getTitle().toString());
        assertEquals(Arrays.asList("Dusk", "Remote Song", "Persona Radio"), titles(screen));
    }
}
