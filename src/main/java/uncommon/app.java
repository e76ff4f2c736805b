/*
 * Application that loads the named module classes in its constructor, then tells every loaded
 * module the app was created.
 */
package uncommon;

import android.app.Application;

public class app extends Application
{
    public app( String[] class_names )
    {
        module_registry.instance().load_modules( class_names );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        module_registry.instance().on_app_create( this );
    }
}
