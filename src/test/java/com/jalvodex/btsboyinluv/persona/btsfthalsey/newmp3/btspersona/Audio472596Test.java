package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472596Test extends ScreenTest<Audio472596>
{
    public Audio472596Test()
    {
        asset = 0;
        remote = 1;
        live = 2;
        assetTitle = "Dawn";
        assetDescription = "A short dawn tune.";
        assetFile = "dawn.wav";
        nextTitle = "Remote Song";
        firstTitle = "Dawn";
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
