package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop(). Starting a
 * running timer and stopping a stopped one change nothing.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
