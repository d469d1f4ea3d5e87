package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Audio472595Test extends ScreenTest<Audio472595>
{
    public Audio472595Test()
    {
        asset = 0;
        remote = 1;
        live = 2;
        assetTitle = "Midnight";
        assetDescription = "A short midnight tune.";
        assetFile = "midnight.wav";
        nextTitle = "Remote Song";
        firstTitle = "Midnight";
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
