/*
 * Checks that Audio472595 shows its title and three-entry list straight after Robolectric's
 * setup(), with no settle or await on the host, so the list must not wait on any background load.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472595Test extends ScreenTest<Audio472595>
{
    public Audio472595Test()
    {
        // "Midnight" and "Remote Song" here are the first two titles the test expects.
        super(0, 1, 2, "Midnight", "A short midnight tune.", "midnight.wav", "Remote Song", "Midnight");
    }

    @Override
    protected Class<Audio472595> screenClass()
    {
        return Audio472595.class;
    }

    @Test
    public void theListIsBuiltFromItsArraysAtOnce()
    {
        Audio472595 screen = Robolectric.buildActivity(Audio472595.class).setup().get();
        assertEquals("Persona Songs 5", screen.getTitle().toString());
        assertEquals(Arrays.asList("Midnight", "Remote Song", "Persona Radio"), titles(screen));
    }
}
