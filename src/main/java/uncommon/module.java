/*
 * Contract each plug-in module implements so that module_registry can hand it a block of request
 * codes and relay app and activity lifecycle events and activity results to it.
 */
package uncommon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public interface module
{
    public void init_request_codes( int base_code );

    public void override_activity( Activity activity );

    public void on_app_create( Application app );

    public void on_activity_create( Activity activity, module_context context );

    public void on_suspend( module_context context );

    public void on_resume( module_context context );

    public boolean handle_activity_result( Activity activity, int requestCode, int resultCode, Intent data );
}
