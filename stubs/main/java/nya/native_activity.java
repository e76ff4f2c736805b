// Stand-in for the game engine's base activity, whose native side (the engine's main loop) is
// not here. It keeps the order the app relies on: the native libraries are loaded in onCreate,
// before the subclasses register, and native_spawn_main() hands over to onSpawnMain().
package nya;

import android.app.Activity;
import android.os.Bundle;

public class native_activity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        onLoadNativeLibrary();
    }

    protected void onLoadNativeLibrary()
    {
    }

    /**
     * Called by the engine's main once it runs, to hand over what it needs.
     */
    protected void onSpawnMain()
    {
    }

    /**
     * Starts the engine's main; with no engine here, it only calls onSpawnMain().
     */
    public void native_spawn_main()
    {
        onSpawnMain();
    }
}
