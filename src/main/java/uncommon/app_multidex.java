/*
 * MultiDex-enabled Application variant. It installs MultiDex before the base context attaches,
 * loads the given module classes in onCreate rather than in the constructor, and then notifies the
 * loaded modules that the app was created.
 */
package uncommon;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class app_multidex extends MultiDexApplication
{
    static final String TAG = "uncommon";

    String[] m_rareModulesList = null;

    public app_multidex( String[] rareModulesList )
    {
        m_rareModulesList = rareModulesList;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // With a null list nothing is loaded here, but any modules already registered still
        // receive on_app_create.
        if( m_rareModulesList != null )
            module_registry.instance().load_modules( m_rareModulesList );

        module_registry.instance().on_app_create( this );
    }

    @Override
    public void attachBaseContext(Context context)
    {
        MultiDex.install(context);
        super.attachBaseContext(context);
    }
}
