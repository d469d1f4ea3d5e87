package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * How the player plays; STREAM (0) is the value the PLAYER_TYPE extra carries.
 */
public enum PlayerType
{
    STREAM
}
