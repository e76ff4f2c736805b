// Stand-in for the Java side of the FMOD audio engine, whose native libraries are not here:
// the app starts and closes it, and with no engine there is nothing to start or close.
package org.fmod;

import android.content.Context;

public class FMOD
{
    public static void init(Context context)
    {
    }

    public static void close()
    {
    }
}
