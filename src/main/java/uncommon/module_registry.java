/*
 * Process-wide singleton that creates module classes by name and fans lifecycle callbacks out to
 * them. load_modules must run before the on_* methods, because those only walk modules already
 * stored. Classes that fail to load or instantiate are logged and skipped. Modules are keyed by
 * class name in a HashMap, so callbacks follow hash order rather than load order.
 */
package uncommon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class module_registry
{
    static final String TAG = "uncommon";

    static module_registry m_instance = new module_registry();
    HashMap<String, module> m_modules = new HashMap<String, module>();

    public static module_registry instance()
    {
        return m_instance;
    }

    public void load_modules( String[] module_classes )
    {
        // This also changes the thread's context loader, which native_activity.get_classloader
        // returns when called on the same thread.
        Thread.currentThread().setContextClassLoader( module_registry.class.getClassLoader() );
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        for( String module_class : module_classes )
        {
            Class<?> clazz;
            try
            {
                clazz = cl.loadClass( module_class );
            }
            catch( Exception ex )
            {
                Log.w( TAG, "Failed to load module class " + module_class + " due to exception: " + ex.toString() );
                continue;
            }

            try
            {
                // This needs an accessible no-argument constructor; a class that does not
                // implement module fails the cast and is handled by the catch below.
                module instance = ( module )clazz.newInstance();

                // Each module gets its own block of 1000 request codes
                int codeRange = ( m_modules.size() + 1 ) * 1000;
                // The size counts only stored modules, so the first success gets 1000 and the
                // second 2000, while a failed class takes no block.
                instance.init_request_codes( codeRange );


                if( instance != null )
                    m_modules.put( module_class, instance );
            }
            catch( Exception ex )
            {
                Log.w( TAG, "Failed to instantinate module class " + module_class + " due to exception: " + ex.getMessage() );
                continue;
            }

            Log.i( TAG, "Instantinated module class " + module_class );
        }
    }

    public module get_module( String name )
    {
        return m_modules.get( name );
    }

    public void on_app_create( Application app )
    {
        for (module m : m_modules.values())
            m.on_app_create( app );
    }

    public void on_activity_create( Activity activity, module_context context )
    {
        for( module m : m_modules.values() )
            m.on_activity_create( activity, context );
    }

    public void on_suspend( module_context context )
    {
        for( module m : m_modules.values() )
            m.on_suspend( context );
    }

    public void on_resume( module_context context )
    {
        for( module m : m_modules.values() )
            m.on_resume( context );
    }

    public boolean handle_activity_result(  Activity activity, int requestCode, int resultCode, Intent data )
    {
        for( module m : m_modules.values() )
        {
            // The first module that returns true consumes the result, and later modules are not
            // asked.
            if( m.handle_activity_result( activity, requestCode, resultCode, data ) )
                return true;
        }

        return false;
    }
}
