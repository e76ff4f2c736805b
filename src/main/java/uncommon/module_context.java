package uncommon;

/**
 * What an activity hands to the modules along with its lifecycle calls.
 */
public interface module_context
{
    public String get_device_id();
}
