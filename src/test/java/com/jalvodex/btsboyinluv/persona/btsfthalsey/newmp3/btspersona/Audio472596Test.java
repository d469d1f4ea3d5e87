/*
 * Checks that Audio472596 shows its title and three-entry list straight after Robolectric's
 * setup(), with no settle or await on the host, so the list must not wait on any background load.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472596Test extends ScreenTest<Audio472596>
{
    public Audio472596Test()
    {
        // "Dawn" and "Remote Song" here are the first two titles the test expects.
        super(0, 1, 2, "Dawn", "A short dawn tune.", "dawn.wav", "Remote Song", "Dawn");
    }

    @Override
    protected Class<Audio472596> screenClass()
    {
        return Audio472596.class;
    }

    @Test
    public void theListIsBuiltFromItsArraysAtOnce()
    {
        Audio472596 screen = Robolectric.buildActivity(Audio472596.class).setup().get();
        assertEquals("Persona Songs 6", screen.getTitle().toString());
        assertEquals(Arrays.asList("Dawn", "Remote Song", "Persona Radio"), titles(screen));
    }
}
