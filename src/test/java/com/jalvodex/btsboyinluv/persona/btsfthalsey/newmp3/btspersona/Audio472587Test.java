package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472587Test extends ScreenTest<Audio472587>
{
    public Audio472587Test()
    {
        asset = 0;
        remote = 1;
        live = 2;
        assetTitle = "Sunrise";
        assetDescription = "A short sunrise tune.";
        assetFile = "sunrise.wav";
        nextTitle = "Remote Song";
        firstTitle = "Sunrise";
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
