package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call. Seeded from the clock, since
 * PendingIntents outlive the process.
 */
public class PendingIntentIds
{
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0xFFFFFF);

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
