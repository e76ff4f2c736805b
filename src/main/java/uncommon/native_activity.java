/*
 * Activity base that registers itself with native code and relays its create, resume, pause and
 * activity-result events to every loaded module, passing itself as the module_context.
 */
package uncommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class native_activity extends nya.native_activity implements module_context
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // getClass gives the runtime subclass, so each subclass registers under its own name; for
        // example, uncommon.native_activity becomes uncommon/native_activity.
        native_register_activity( this.getClass().getName().replace( ".", "/" ), this );
        module_registry.instance().on_activity_create( this, this );
    }

    public static native void native_register_activity( String classname, Activity inst );

    public static ClassLoader get_classloader()
    {
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public String get_device_id()
    {
        return "";
    }



    protected boolean handle_activity_result( int requestCode, int resultCode, Intent data )
    {
        return module_registry.instance().handle_activity_result( this, requestCode, resultCode, data );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {

        // Results go to modules through the overridable handle_activity_result, and its boolean
        // result is not used here.
        handle_activity_result( requestCode, resultCode, data );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        module_registry.instance().on_resume( this );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        module_registry.instance().on_suspend( this );
    }
}
